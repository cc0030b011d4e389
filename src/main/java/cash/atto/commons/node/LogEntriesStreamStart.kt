package cash.atto.commons.node

/**
 * Info-level log marking the start of an entries stream.
 */
fun AttoMockNode.logEntriesStreamStart(heightSearch: HeightSearch) =
    logger.info { "Started /accounts/entries/stream $heightSearch" }
