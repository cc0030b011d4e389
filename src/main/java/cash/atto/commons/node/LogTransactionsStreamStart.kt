/*
 * Logs, at info level, a transactions stream start with its search.
 */
package cash.atto.commons.node

fun AttoMockNode.logTransactionsStreamStart(heightSearch: HeightSearch) =
    logger.info { "Started /accounts/transactions/stream $heightSearch" }
