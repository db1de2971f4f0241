package com.mirevik.common.core.content.main

/**
 * Removes the given level through cleanupLevel.
 */
internal fun MainContent.cleanupDeletedLevel(levelNum: Int) {
    // Deleted levels get the same cleanup as any other level.
    cleanupLevel(levelNum)
}
