package cash.atto.commons.node

import kotlinx.serialization.Serializable

/**
 * Searches answered in order.
 */
@Serializable
data class HeightSearch(
    val search: List<AccountHeightSearch>,
)

/**
 * Heights, both bounds inclusive.
 */
@Serializable
data class AccountHeightSearch(
    val fromHeight: ULong,
    val toHeight: ULong,
)
