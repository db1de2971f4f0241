/*
 * Applies DownloadManager's result for one level to the shared MainContent state, always inside a
 * coroutine on the features scope. On success it records timing statistics, frees one slot of
 * downloadInProgressCount, promotes an INPROGRESS level to READY with its file list, sends the
 * level to the game when it lies near the player's current level, tracks the event and saves. On
 * failure it counts the failure, frees the slot and sets the level back to DOWNLOAD status.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.downloadManager.DownloadManagerCallback
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User
import kotlinx.coroutines.launch

class DownloadLevelCallback(private val levelNum: Int) : DownloadManagerCallback {
    override fun onSuccess(data: List<String>) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: MainContent: downloadLevel: download success: " + levelNum + " " + data)
        }
        CoroutineManager.scopeFeatures.launch {
            try {
                // The start time is the single downloadStartTimestampMs shared by all downloads,
                // which checkAndDownloadLevels sets each time it starts one.
                val downloadTimeMs = CoroutineManager.platform.curTimestampMs - MainContent.downloadStartTimestampMs
                // Holds a running total and a count, so (3000, 2) becomes (7000, 3) after a 4000
                // ms download, an average of about 2333 ms.
                MainContent.avgTimePerDownload = Pair(MainContent.avgTimePerDownload.first + downloadTimeMs, MainContent.avgTimePerDownload.second + 1)
                MainContent.maxTimeForDownload = maxOf(MainContent.maxTimeForDownload, downloadTimeMs)
                MainContent.numDownloads++
                MainContent.downloadInProgressCount.decrementAndGet()

                if (MainContent.levelsInfo.containsKey(levelNum) && MainContent.levelsInfo[levelNum] != null) {
                    MainContent.levelsInfo[levelNum]!!.let { levelInfo ->
                        if (levelInfo.status == LevelStatus.INPROGRESS) {
                            // Only INPROGRESS levels are promoted; a level whose status has
                            // changed keeps it, and the downloaded files are not recorded.
                            levelInfo.status = LevelStatus.READY
                            // The downloaded file paths are stored joined by colons, so [a.json,
                            // b.png] becomes "a.json:b.png".
                            levelInfo.asset = data.joinToString(":")
                            MainContent.addLevelInStatusMap(LevelStatus.READY, levelNum)

                            // Levels from the player's current level up to two beyond it are sent
                            // to the game; with puzzleLevelNum 5, levels 5, 6 and 7 qualify, and a
                            // zero or negative value starts the window at 1.
                            val firstLevelNumThatNeedsToBeReady = if (User.puzzleLevelNum > 0) User.puzzleLevelNum else 1
                            val levelData = MainContent.getLevelData(levelNum)

                            if (levelNum >= firstLevelNumThatNeedsToBeReady && levelNum <= firstLevelNumThatNeedsToBeReady + 2) {
                                if (Util.shouldLog()) {
                                    platformLog("MireVikSDK: Kmp: MainContent: downloadLevel: sending level to game: " + levelNum + " " + levelData)
                                }
                                // When getLevelData returns an empty string, the level is marked
                                // for download again rather than being sent.
                                if (levelData.isNotEmpty())
                                    CoroutineManager.platform.sendMainContentLevelAsString(levelData)
                                else
                                    MainContent.markLevelForDownload(levelNum, true)
                            }

                            if (MainContentRuntimes.shouldFireTracking()) {
                                val trackerShared = TrackerShared();
                                trackerShared.parent = "feature"
                                trackerShared.s1 = "main_content"
                                trackerShared.s2 = "main_content_assets"
                                trackerShared.s3 = "download_success"
                                trackerShared.s4 = "${levelNum}_${MainContent.levelsInfo[levelNum]!!.id}"
                                trackerShared.s5 = levelData
                                TrackController.updateInPendingTracking(trackerShared.getString())
                            }
                        }
                    }
                } else {
                    // The level is no longer tracked, so there is nothing to update or save.
                    return@launch
                }

                // A failed save is ignored, leaving the in-memory changes in place.
                try { MainContent.saveData() } catch (e: Exception) { /* silently ignore */ }
            } catch (e: Exception) {
                return@launch
            }
        }
    }

    override fun onFail() {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: MainContent: downloadLevel: download fail: " + levelNum)
        }
        CoroutineManager.scopeFeatures.launch {
            try {
                MainContent.numFails++
                MainContent.downloadInProgressCount.decrementAndGet()
                if (MainContent.levelsInfo.containsKey(levelNum) && MainContent.levelsInfo[levelNum] != null) {
                    // The level is not re-filed in the status map here, only its status field
                    // changes.
                    MainContent.levelsInfo[levelNum]!!.status = LevelStatus.DOWNLOAD
                }
                if (MainContentRuntimes.shouldFireTracking()) {
                    val trackerShared = TrackerShared();
                    trackerShared.parent = "feature"
                    trackerShared.s1 = "main_content"
                    trackerShared.s2 = "main_content_assets"
                    trackerShared.s3 = "download_fail"
                    // If the level is no longer in levelsInfo, the !! throws and the catch below
                    // drops the tracking event without logging.
                    trackerShared.s4 = "${levelNum}_${MainContent.levelsInfo[levelNum]!!.id}"
                    TrackController.updateInPendingTracking(trackerShared.getString())
                }
            } catch (e: Exception) {
                // Handle fail exception silently
            }
        }
    }
}
