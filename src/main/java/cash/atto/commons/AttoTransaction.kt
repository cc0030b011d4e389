package cash.atto.commons

import kotlinx.serialization.Serializable

/**
 * A published transaction.
 */
@Serializable
data class AttoTransaction(
    val height: ULong,
)

/**
 * An account's entry.
 */
@Serializable
data class AttoAccountEntry(
    val height: ULong,
)
