/*
 * Checks whether a transaction's height lies inclusively between the search's fromHeight and
 * toHeight.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoTransaction

fun isInHeightRange(
    transaction: AttoTransaction,
    search: AccountHeightSearch,
) = transaction.height >= search.fromHeight && transaction.height <= search.toHeight
