package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.User
import kotlinx.coroutines.launch

/**
 * Marks new levels for download, then starts downloading levels in DOWNLOAD status
 * while fewer than two downloads are in progress.
 */
internal fun MainContent.checkAndDownloadLevels() {
    try {
        var anyStatusChanged = false
        // A stored level number of zero or below means no level yet, so marking starts from level
        // 1.
        var startLevelIdx = User.puzzleLevelNum
        if (startLevelIdx <= 0) {
            startLevelIdx = 1
        }
        anyStatusChanged = markNewLevelsForDownload(startLevelIdx)
        if (downloadInProgressCount.value >= 2) return
        // Copy so the status map can be changed while iterating
        val levelNums = getLevelsWithStatus(LevelStatus.DOWNLOAD, true).toList()
        for (levelNum in levelNums) {
            // Checked again each pass because every started download raises the count, keeping at
            // most two in flight.
            if (downloadInProgressCount.value >= 2) break
            if (!levelsInfo.containsKey(levelNum)) continue
            val levelInfo = levelsInfo[levelNum] ?: continue
            // The level has moved to another status: file it under that status instead.
            if (levelInfo.status != LevelStatus.DOWNLOAD) {
                addLevelInStatusMap(levelInfo.status, levelNum)
                continue
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: MainContent: checkAndDownloadLevels: download call: " + levelNum)
            }
            // The count and INPROGRESS status are set before downloadLevelAsset, because its
            // callback decrements the count and only promotes INPROGRESS levels.
            downloadInProgressCount.incrementAndGet()
            levelInfo.status = LevelStatus.INPROGRESS
            numRequests++
            downloadStartTimestampMs = CoroutineManager.platform.curTimestampMs
            CoroutineManager.scopeIO.launch { downloadLevelAsset(levelNum, levelInfo.id, levelInfo.asset) }
            anyStatusChanged = true
        }
        if (anyStatusChanged) {
            saveData()
        }
    } catch (e: Exception) {
        // Errors are logged, not rethrown, and saveData is skipped if the error comes before it.
        platformLog("MireVikSDK: Kmp: MainContent: checkAndDownloadLevels: exception: " + e.toString())
    }
}
