/*
 * Merges a server content payload into the level state of MainContent, reading a content version
 * and a level array "p" whose entry n-1 holds level n. It shares levelsInfo, the status maps,
 * curContentVersion and newVersion with the rest of MainContent. On a version change it first
 * revises READY levels, then, if the READY snapshot holds fewer than 50 levels, it fills empty
 * entries ahead of the player. Levels near the current one are sent to the game as one
 * caret-joined string, then the state is saved and a tracking event is queued.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User
import kotlinx.atomicfu.AtomicRef
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Applies content data received from the server.
 *
 * On a new content version, ready levels whose info changed are updated and those close to the
 * current level are sent to the game. If fewer than 50 levels are ready, further levels are added
 * to the status maps. The result is saved and tracked.
 */
internal suspend fun MainContent.handleOnContentDownload(contentData: AtomicRef<JsonObject?>) {
    // Any exception, including a null contentData.value hitting !!, is caught and logged; entries
    // already changed in levelsInfo stay changed but saveData is not reached.
    try {

        // A missing key or JSON null returns quietly, while a non-primitive value throws
        // jsonPrimitive and ends in the catch.
        val contentVersion = contentData.value!!["content_version"]?.jsonPrimitive?.contentOrNull ?: return

        // Both versions must pass isValidString or nothing changes; when they match, newVersion
        // keeps whatever value it already held.
        if (!contentVersion.isValidString() || !curContentVersion.isValidString()) {
            return
        } else if (contentVersion != curContentVersion) {
            newVersion = contentVersion
        }

        val tracker = TrackerShared()
        tracker.parent = "feature"
        tracker.s1 = "main_content"
        tracker.s2 = "main_content_refreshed"
        tracker.s3 = curContentVersion
        tracker.s4 = newVersion
        tracker.s5 = User.puzzleLevelNum.toString()

        // A puzzleLevelNum of zero or below counts as level 1, so every window below starts at 1
        // or higher.
        var levelNum = if (User.puzzleLevelNum > 0) User.puzzleLevelNum else 1
        val levels = contentData.value!!["p"]?.jsonArray ?: return

        // Snapshot taken before any change, so the size check for adding levels uses the count
        // from before this run.
        val readyLevels = getLevelsWithStatus(LevelStatus.READY, true).toList()
        val updatedLevelIds = ArrayList<Int>()
        val reDownloadLevelIds = ArrayList<Int>()


        // curContentVersion is overwritten before the loop, so a later call with the same version
        // skips this block.
        if (curContentVersion != newVersion) {
            //  new content version: compare the ready levels with the new content data
            curContentVersion = newVersion

            for (idx in readyLevels) {
                // Level numbers are 1-based while the array is 0-based; levels past the end of the
                // array or without an id are skipped.
                val levelObj = levels.getOrNull(idx - 1) as? JsonObject ?: continue
                val levelId = levelObj["id"]?.jsonPrimitive?.contentOrNull ?: continue

                // With levelNum 10 the window is 10..14, so these levels are only rewritten when
                // the metadata carries fch equal to 1.
                if (idx in levelNum..(levelNum + 4)) {
                    //  levels from the current one up to four ahead are only updated when flagged with "fch"
                    val isFch = ((levelObj["metadata"]?.jsonObject?.get("fch")?.jsonPrimitive?.intOrNull
                        ?: 0) == 1)
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: checkAndHandleContentDownload: fch: $levelNum $idx $isFch")
                    if (isFch) {
                        // A missing entry gets an empty placeholder with status NONE before its
                        // fields are filled.
                        if (!levelsInfo.containsKey(idx)) levelsInfo[idx] = LevelData("", "", "", LevelStatus.NONE)

                        levelsInfo[idx]!!.id = levelId
                        levelsInfo[idx]!!.ld = levelObj["ld"]?.jsonPrimitive?.contentOrNull ?: ""
                        levelsInfo[idx]!!.asset =
                            levelObj["asset"]?.jsonPrimitive?.contentOrNull ?: ""
                        // A level with no asset is READY at once, and any asset means it still
                        // needs a DOWNLOAD.
                        levelsInfo[idx]!!.status =
                            if (levelsInfo[idx]!!.asset.isEmpty()) LevelStatus.READY else LevelStatus.DOWNLOAD
                        addLevelInStatusMap(levelsInfo[idx]!!.status, idx)

                        updatedLevelIds.add(idx)
                    }
                } else {
                    //  other ready levels are re-downloaded when their id changed
                    if (!levelsInfo.containsKey(idx)) levelsInfo[idx] = LevelData("", "", "", LevelStatus.NONE)
                    // Outside the window a changed id alone triggers the refresh, and the new
                    // status is registered the same way as above.
                    if (levelsInfo[idx]!!.id != levelId) {
                        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: checkAndHandleContentDownload: re-download existing levels: $idx ${levelsInfo[idx]!!.id} $levelId")
                        levelsInfo[idx]!!.id = levelId
                        levelsInfo[idx]!!.ld = levelObj["ld"]?.jsonPrimitive?.contentOrNull ?: ""
                        levelsInfo[idx]!!.asset =
                            levelObj["asset"]?.jsonPrimitive?.contentOrNull ?: ""
                        levelsInfo[idx]!!.status =
                            if (levelsInfo[idx]!!.asset.isEmpty()) LevelStatus.READY else LevelStatus.DOWNLOAD
                        addLevelInStatusMap(levelsInfo[idx]!!.status, idx)

                        reDownloadLevelIds.add(idx)
                    }
                }
            }


            //  send updated levels within two of the current level to the game
            var levelsInfoToGame = ""
            for (idx in updatedLevelIds) {
                // This window is narrower than the fch window: with levelNum 10 only updates to
                // 10..12 are sent.
                if (idx in levelNum..(levelNum + 2)) {
                    val _levelData = getLevelData(idx)
                    // Each entry ends with a caret, and dropLast(1) later removes the final one
                    // before sending.
                    if (_levelData.isNotEmpty()) levelsInfoToGame += "$_levelData^"
                }
            }
            if (levelsInfoToGame.isNotEmpty()) {
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: handleOnContentDownload: sending level to game: change in existing levels: $levelsInfoToGame")
                CoroutineManager.platform.sendMainContentLevelAsString(
                    if (levelsInfoToGame.isNotEmpty()) levelsInfoToGame.dropLast(
                        1
                    ) else ""
                )
            }
        }


        //  fewer than 50 levels ready: add further levels to the status maps
        if (readyLevels.size < 50) {
            var levelsInfoToGame = ""
            // Worked case: levelNum 10 and highest READY level 14 give a start of 15 and
            // 50-(14-10+1)=45 levels, covering 15..59. A highest READY level of 7 leaves the start
            // at 10 with 50 levels.
            var addLevelsFrom = levelNum
            var maxLevelsToAdd = 50

            //  continue after the highest ready level if it is not behind the current level
            val lastAvailableLevelIdx = getHighestReadyLevel()
            if (lastAvailableLevelIdx >= levelNum) {
                addLevelsFrom = lastAvailableLevelIdx + 1
                maxLevelsToAdd -= (lastAvailableLevelIdx - levelNum + 1)
            }

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: checkAndHandleContentDownload: not enough levels ready: $lastAvailableLevelIdx $addLevelsFrom $maxLevelsToAdd")
            // until excludes the end, so exactly maxLevelsToAdd indices are tried, and indices
            // past the array are skipped.
            for (idx in addLevelsFrom until addLevelsFrom + maxLevelsToAdd) {
                val levelObj = levels.getOrNull(idx - 1) as? JsonObject ?: continue
                val levelId = levelObj["id"]?.jsonPrimitive?.contentOrNull ?: continue


                if (!levelsInfo.containsKey(idx)) levelsInfo[idx] = LevelData("", "", "", LevelStatus.NONE)
                // Only entries still at NONE are filled, so levels already in DOWNLOAD, READY or
                // COMPLETED keep their data.
                if (levelsInfo[idx]!!.status == LevelStatus.NONE) {
                    levelsInfo[idx]!!.id = levelId
                    levelsInfo[idx]!!.ld = levelObj["ld"]?.jsonPrimitive?.contentOrNull ?: ""
                    levelsInfo[idx]!!.asset = levelObj["asset"]?.jsonPrimitive?.contentOrNull ?: ""
                    levelsInfo[idx]!!.status =
                        if (levelsInfo[idx]!!.asset.isEmpty()) LevelStatus.READY else LevelStatus.DOWNLOAD
                    addLevelInStatusMap(levelsInfo[idx]!!.status, idx)

                    // Only levels filled in this pass are sent, within two of the current level.
                    if (idx in levelNum..(levelNum + 2)) {
                        //  close to the current level, so it is sent to the game
                        val _levelData = getLevelData(idx)
                        if (_levelData.isNotEmpty()) levelsInfoToGame += "$_levelData^"
                    }
                }
            }

            if (levelsInfoToGame.isNotEmpty()) {
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: handleOnContentDownload: sending level to game: new levels added: $levelsInfoToGame")
                CoroutineManager.platform.sendMainContentLevelAsString(
                    if (levelsInfoToGame.isNotEmpty()) levelsInfoToGame.dropLast(
                        1
                    ) else ""
                )
            }
        }


        // Saved after both passes, so the status lists read next match the stored state.
        saveData()


        // s6, s7 and s8 list the level numbers per status, joined with underscores.
        tracker.s6 = getLevelsWithStatus(LevelStatus.DOWNLOAD, true).toList()
            .joinToString("_")
        tracker.s7 = getLevelsWithStatus(LevelStatus.READY, true).toList()
            .joinToString("_")
        tracker.s8 = getLevelsWithStatus(LevelStatus.COMPLETED, true).toList()
            .joinToString("_")
        // s10 holds fch updates, s11 re-downloads; both are empty when the version did not change.
        tracker.s10 = updatedLevelIds.joinToString("_")
        tracker.s11 = reDownloadLevelIds.joinToString("_")

        // The tracker is always built but is only queued when shouldFireTracking allows it.
        if (MainContentRuntimes.shouldFireTracking()) {
            TrackController.updateInPendingTracking(tracker.getString())
        }
    } catch (e: Exception) {
        // Unlike the other messages, this one is logged whether or not shouldLog is set.
        platformLog("MireVikSDK: Kmp: MainContent: handleOnContentDownload: exception: $e")
    }
}
