package cash.atto.commons.node

/**
 * Info-level log marking the end of an entries stream.
 */
fun AttoMockNode.logEntriesStreamCompletion(heightSearch: HeightSearch) =
    logger.info { "Completed /accounts/entries/stream $heightSearch" }
