/*
 * When a level starts, this flags levels for download and saves if anything changed. Then, only if
 * tracking should fire, it builds a tracking record of the content version, the user's puzzle
 * level and the level lists by status, and queues it as pending. Any exception is swallowed, so a
 * save that has already run stays in place.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User

internal suspend fun handleOnLevelStart(levelNum: Int) {
    try {
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: handleOnLevelStart: $levelNum")
        // The save runs before the tracking check, so state is written even when tracking is off.
        if(MainContent.markNewLevelsForDownload(levelNum)) MainContent.saveData()
        if(!MainContentRuntimes.shouldFireTracking()) return
        val s = TrackerShared().apply {
            parent = "feature"
            s1 = "main_content"
            s2 = "level_start"
            s3 = MainContent.curContentVersion
            s4 = levelNum.toString()
            s5 = User.puzzleLevelNum.toString()
            // Each status list is joined with underscores; levels 3, 4 and 5 give "3_4_5", and an
            // empty list gives an empty string.
            s6 = (
                MainContent.getLevelsWithStatus(LevelStatus.DOWNLOAD, true).toList().joinToString(
                    "_"
                ))
            s7 = (
                MainContent.getLevelsWithStatus(LevelStatus.READY, true).toList().joinToString(
                    "_"
                ))
            s8 = (
                MainContent.getLevelsWithStatus(LevelStatus.COMPLETED, true).toList().joinToString(
                    "_"
                ))
            s10 = MainContent.getLevelData(levelNum)
        }
        TrackController.updateInPendingTracking(s.getString())
    } catch (e: Exception) {
        // failures here are ignored
    }
}
