/*
 * Saves main-content state as one JSON object. The object holds the level data, the level id set,
 * the current and last-session content versions, and request, download and fail counts with
 * average and max download times. Those counts and times are kept separately for asset downloads
 * and JSON downloads. The snapshot is built before saveMutex is taken, so only the file write is
 * serialized.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun saveData() {
    // Two concurrent calls each build their own snapshot first. Whichever takes the lock last
    // writes the file last.
    val mainLevelsJson = buildJsonObject{
        put("levels_data", JsonPrimitive(MainContent.parseLevelsDataToString()))
        put("levels_id_set", JsonPrimitive(MainContent.parseLevelIdSetToString()))
        put("cv", JsonPrimitive(MainContent.curContentVersion))
        put("last_cv", JsonPrimitive(MainContent.lastSessionContentVersion))
        put("asset_nr", JsonPrimitive(MainContent.numRequests))
        put("asset_nd", JsonPrimitive(MainContent.numDownloads))
        put("asset_nf", JsonPrimitive(MainContent.numFails))
        // Average times go through the string helper, while max times are stored as plain
        // primitives.
        put("asset_atd", JsonPrimitive(MainContent.parseAvgDownloadTimeDataToString(MainContent.avgTimePerDownload)))
        put("asset_mtd", JsonPrimitive(MainContent.maxTimeForDownload))
        put("json_nr", JsonPrimitive(MainContentManager.numRequests))
        put("json_nd", JsonPrimitive(MainContentManager.numDownloads))
        put("json_nf", JsonPrimitive(MainContentManager.numFails))
        put("json_atd", JsonPrimitive(MainContent.parseAvgDownloadTimeDataToString(MainContentManager.avgTimePerDownload)))
        put("json_mtd", JsonPrimitive(MainContentManager.maxTimeForDownload))
    }
    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: saveData: called")
    // Holding the lock keeps two writes to the same file from overlapping.
    MainContent.saveMutex.withLock {
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: saveData: levelsInfo: ${MainContent.parseLevelsDataToString()}")
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: saveData: levelIds: ${MainContent.parseLevelIdSetToString()}")
        CoroutineManager.fileManager.writeJson("main_levels_data.json",mainLevelsJson, JsonObject.serializer())
    }
}
