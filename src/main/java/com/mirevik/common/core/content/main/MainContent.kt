/*
 * Keeps a record for each main-content level (id, ld, asset paths and status) and saves it, with
 * download counters, in one JSON file whose fields are packed strings. loadData reads that file
 * and rebuilds the lists of levels by status. It then sets initDone, fills new levels ahead of the
 * player from MainContentManager.getAllLevels and sends the session tracking records. The catalog
 * is indexed by level number minus one. statusToLevelsMap must always match the statuses in
 * levelsInfo, so every status change goes through addLevelInStatusMap or cleanupLevel. The public
 * handlers and saveData do nothing until loadData has set initDone.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.downloadManager.DownloadManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Only initDone (volatile) and downloadInProgressCount (atomic) carry any visibility guarantee
 * across threads; every other field here is a plain var or an unsynchronized collection.
 */
object MainContent {
    /**
     * Size of the window that markNewLevelsForDownload fills. Ready levels at or above the
     * player's level count against it.
     */
    private const val MAXIMUM_READY_LEVELS = 50
    /**
     * Set by loadData only after the stored data is restored and the status lists are built.
     * saveData and the three handlers return early while it is false, so nothing is written before
     * the file has been read.
     */
    @Volatile
    internal var initDone = false

    /**
     * The JSON file that loadData reads, holding the packed level map, the id set, versions and
     * both groups of counters.
     */
    private const val FILENAME = "main_levels_data.json"
    /**
     * Directory passed to DownloadManager when level asset files are checked or deleted.
     */
    private const val DIRECTORY_NAME = "app_main_content"

    // tracking levels 공통 커텐츠 버젼과 download 이벤트 카운팅
    internal var numRequests = 0
    internal var numDownloads = 0
    internal var numFails = 0
    /**
     * Saved as "first:second" under asset_atd. For example (900, 3) is stored as "900:3", and
     * fireSessionTracking reports its mean as 900 / 3 = 300.
     */
    internal var avgTimePerDownload = Pair(0L, 0)  //total, count
    /**
     * Saved under asset_mtd and set back to 0 by fireSessionTracking once the session record is
     * queued.
     */
    internal var maxTimeForDownload = 0L
    // for downloads
    internal var downloadStartTimestampMs = 0L
    /**
     * Stays "-1" when the stored file has no cv. It is sent as s3 of session_start and as s13 of
     * the session record.
     */
    var curContentVersion = "-1"
    var newVersion = "-1"
    /**
     * This counts levels whose download is running. It is raised by checkAndDownloadLevels and
     * lowered by DownloadLevelCallback.
     */
    internal var downloadInProgressCount = atomic(0)

    internal val saveMutex = Mutex()

    internal var levelsInfo: MutableMap<Int, LevelData> = mutableMapOf() // key: level number; up to MAXIMUM_READY_LEVELS levels from the player's level are kept ready
    /**
     * Saved as the ids joined with ":" under levels_id_set. cleanupLevel does not touch this set.
     */
    internal var levelIds: MutableSet<String> = mutableSetOf() //level ids
    /**
     * Holds lists only for READY, DOWNLOAD and COMPLETED, and populateData creates them. Until it
     * runs, lookups return null and the ?.add and ?.remove calls do nothing.
     */
    private var statusToLevelsMap: MutableMap<LevelStatus, MutableList<Int>> = mutableMapOf()

    /**
     * Empty on a first run, which makes fireSessionTracking skip. loadData overwrites it with
     * curContentVersion after tracking, so it holds the version of the previous session.
     */
    internal var lastSessionContentVersion = ""

    /**
     * When the file is missing, the restore block is skipped and the defaults stand, but the
     * status lists, initDone, the level window and tracking still run. An exception before
     * initDone is set leaves every handler disabled.
     */
    internal suspend fun loadData() {
        try {
            // A null result skips the whole restore block below.
            val d = CoroutineManager.fileManager.readJson(FILENAME, JsonObject.serializer())
            d?.let {
                // Each missing key falls back to "". On "", the parsers return an empty map, an
                // empty set or (0, 0).
                levelsInfo = parseLevelsDataFromString(it["levels_data"]?.jsonPrimitive?.contentOrNull ?: "")
                levelIds = parseLevelIdSetFromString(it["levels_id_set"]?.jsonPrimitive?.contentOrNull ?: "")
                curContentVersion = it["cv"]?.jsonPrimitive?.contentOrNull ?: "-1"
                lastSessionContentVersion = it["last_cv"]?.jsonPrimitive?.contentOrNull ?: ""

                numRequests = it["asset_nr"]?.jsonPrimitive?.intOrNull ?: 0
                numDownloads = it["asset_nd"]?.jsonPrimitive?.intOrNull ?: 0
                numFails = it["asset_nf"]?.jsonPrimitive?.intOrNull ?: 0
                avgTimePerDownload = parseAvgDownloadTimeDataFromString(it["asset_atd"]?.jsonPrimitive?.contentOrNull ?: "")
                maxTimeForDownload = it["asset_mtd"]?.jsonPrimitive?.longOrNull ?: 0L

                // MainContentManager's counters for the level JSON are stored in the same file as
                // the asset counters, under the json_ keys.
                MainContentManager.numRequests = it["json_nr"]?.jsonPrimitive?.intOrNull ?: 0
                MainContentManager.numDownloads = it["json_nd"]?.jsonPrimitive?.intOrNull ?: 0
                MainContentManager.numFails = it["json_nf"]?.jsonPrimitive?.intOrNull ?: 0
                MainContentManager.avgTimePerDownload = parseAvgDownloadTimeDataFromString(it["json_atd"]?.jsonPrimitive?.contentOrNull ?: "")
                MainContentManager.maxTimeForDownload = it["json_mtd"]?.jsonPrimitive?.longOrNull ?: 0L

                if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: loadData: levelsInfo: $levelsInfo")
                if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: loadData: levelIds: $levelIds")
            }

            // Must run before markNewLevelsForDownload, because getHighestReadyLevel and
            // addLevelInStatusMap work on the lists it creates.
            populateData()

            initDone = true

            if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: loadData: done")

            // Starts the window at the player's level, or at 1 when puzzleLevelNum is zero or
            // negative. The Boolean result is dropped and no saveData follows here.
            markNewLevelsForDownload(
                if (User.puzzleLevelNum > 0) User.puzzleLevelNum
                else 1
            )

            // Must run before the next line. It reports lastSessionContentVersion as the previous
            // session's version, and the next line replaces it with the current one.
            fireSessionTracking()

            lastSessionContentVersion = curContentVersion

            // The session_start record carries the version, the player's level, and the DOWNLOAD,
            // READY and COMPLETED level numbers in ascending order, joined with "_". For example
            // [3, 4, 7] becomes "3_4_7".
            if (MainContentRuntimes.shouldFireTracking()) {
                TrackerShared().apply {
                    parent = "feature"
                    s1 = "main_content"
                    s2 = "session_start"
                    s3 = curContentVersion
                    s5 = User.puzzleLevelNum.toString()
                    // Passing true sorts the shared list in place. toList copies it before it is
                    // joined.
                    s6 = getLevelsWithStatus(LevelStatus.DOWNLOAD, true).toList()
                        .joinToString("_")
                    s7 = getLevelsWithStatus(LevelStatus.READY, true).toList().joinToString("_")
                    s8 = getLevelsWithStatus(LevelStatus.COMPLETED, true).toList().joinToString("_")
                }.also { shared ->
                    TrackController.updateInPendingTracking(shared.getString())
                }
            }

        } catch (e: Exception) {
            // Any failure is logged and swallowed, and loadData returns normally.
            platformLog("MireVikSDK: Kmp: MainContent: loadData: exception: $e")
        }
    }

    /**
     * Launches the top-level saveData and returns without waiting for the write. A failed write
     * inside that coroutine is not caught here; the catch covers only the launch.
     */
    internal fun saveData() {
        if (initDone) {
            try {
                CoroutineManager.scopeFeatures.launch {
                    com.mirevik.common.core.content.main.saveData()
                }
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: MainContent: saveData: exception: $e")
            }
        }
    }

    /**
     * Reads entries of the form "n=id|ld|asset|STATUS" separated by "^". For example
     * "5=a|b|c|READY^6=d|e||DOWNLOAD" gives level 5 with asset "c" and level 6 with an empty
     * asset. Pieces with no "=" or with fewer than four fields are skipped. A bad number or status
     * name throws and ends the loop, but entries parsed before it are kept.
     */
    private fun parseLevelsDataFromString(data: String): MutableMap<Int, LevelData> {
        val parsedInfo: MutableMap<Int, LevelData> = mutableMapOf()
        if (data.isNotEmpty()) {
            try {
                val levels = data.split("^")
                for (level in levels) {
                    val parsed = level.split("=")
                    if (parsed.size >= 2) {
                        val details = parsed[1].split("|")
                        if (details.size >= 4) parsedInfo[parsed[0].toInt()] = LevelData(
                            details[0],
                            details[1],
                            details[2],
                            LevelStatus.valueOf(details[3])
                        )
                    }
                }
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: MainContent: parseLevelsDataFromString: exception: $e")
            }
        }
        return parsedInfo
    }

    /**
     * Inverse of parseLevelsDataFromString, in map iteration order. The trailing "^" is dropped,
     * and an empty map gives "".
     */
    internal fun parseLevelsDataToString(): String {
        var data = ""

        try {
            for ((key, value) in levelsInfo) {
                data += "$key=${value.id}|${value.ld}|${value.asset}|${value.status}^"
            }
            if (data.isNotEmpty()) data = data.dropLast(1)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: parseLevelsDataToString: exception: $e")
        }

        return data
    }

    /**
     * Splits on ":", so "a:b:a" gives {a, b}, with duplicates collapsing.
     */
    private fun parseLevelIdSetFromString(data: String): MutableSet<String> {
        val parsedInfo: MutableSet<String> = mutableSetOf()
        if (data.isNotEmpty()) {
            try {
                val levels = data.split(":")
                for (id in levels) parsedInfo.add(id)
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: MainContent: parseLevelIdSetFromString: exception: $e")
            }
        }
        return parsedInfo
    }

    internal fun parseLevelIdSetToString(): String {
        var data = ""

        try {
            for (levelId in levelIds) {
                data += "$levelId:"
            }
            if (data.isNotEmpty()) data = data.dropLast(1)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: parseLevelIdSetToString: exception: $e")
        }

        return data
    }

    /**
     * Accepts exactly two pieces, so "900:3" gives (900, 3). Any other piece count leaves (0, 0),
     * and a non-number is logged and also gives (0, 0).
     */
    private fun parseAvgDownloadTimeDataFromString(data: String): Pair<Long, Int> {
        var parsedInfo: Pair<Long, Int> = Pair(0L, 0)
        if (data.isNotEmpty()) {
            try {
                val info = data.split(":")
                if (info.size == 2) parsedInfo = Pair(info[0].toLong(), info[1].toInt())
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: MainContent: parseAvgDownloadTimeDataFromString: exception: $e")
            }
        }
        return parsedInfo
    }

    internal fun parseAvgDownloadTimeDataToString(data: Pair<Long, Int>): String {
        var parsedInfo = ""
        try {
            parsedInfo = "${data.first}:${data.second}"
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: parseAvgDownloadTimeDataToString: exception: $e")
        }
        return parsedInfo
    }

    /**
     * Rebuilds the three status lists from levelsInfo, replacing whatever lists were there.
     */
    private fun populateData() {
        try {
            //change all levels of inprogress to download
            for ((_, value) in levelsInfo) {
                // A level stored mid-download is treated as needing download again.
                if (value.status == LevelStatus.INPROGRESS) value.status =
                    LevelStatus.DOWNLOAD
            }

            val readyLevels = mutableListOf<Int>()
            val downloadLevels = mutableListOf<Int>()
            val completedLevels = mutableListOf<Int>()

            // Levels with any other status, such as NONE, go into no list.
            for ((key, value) in levelsInfo) {
                when (value.status) {
                    LevelStatus.READY -> readyLevels.add(key)
                    LevelStatus.DOWNLOAD -> downloadLevels.add(key)
                    LevelStatus.COMPLETED -> completedLevels.add(key)
                    else -> {}
                }
            }

            readyLevels.sort()
            downloadLevels.sort()
            completedLevels.sort()
            statusToLevelsMap[LevelStatus.READY] = readyLevels
            statusToLevelsMap[LevelStatus.DOWNLOAD] = downloadLevels
            statusToLevelsMap[LevelStatus.COMPLETED] = completedLevels

            if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: populateData: statusToLevelsMap: $statusToLevelsMap")
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: populateData: exception: $e")
        }
    }

    /**
     * Appends the level to the list for its new status and removes it from the other two. Any
     * other status changes nothing. The append does not check for an existing copy, so adding a
     * level already in that list duplicates it, and appending can break the ascending order.
     */
    internal fun addLevelInStatusMap(levelStatus: LevelStatus, levelNum: Int) {
        try {
            if (levelStatus == LevelStatus.READY) {
                statusToLevelsMap[LevelStatus.READY]?.add(levelNum)
                statusToLevelsMap[LevelStatus.DOWNLOAD]?.remove(levelNum)
                statusToLevelsMap[LevelStatus.COMPLETED]?.remove(levelNum)
            } else if (levelStatus == LevelStatus.DOWNLOAD) {
                statusToLevelsMap[LevelStatus.DOWNLOAD]?.add(levelNum)
                statusToLevelsMap[LevelStatus.READY]?.remove(levelNum)
                statusToLevelsMap[LevelStatus.COMPLETED]?.remove(levelNum)
            } else if (levelStatus == LevelStatus.COMPLETED) {
                statusToLevelsMap[LevelStatus.COMPLETED]?.add(levelNum)
                statusToLevelsMap[LevelStatus.DOWNLOAD]?.remove(levelNum)
                statusToLevelsMap[LevelStatus.READY]?.remove(levelNum)
            }
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: addLevelInStatusMap: $levelNum $levelStatus")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: addLevelInStatusMap: statusToLevelsMap: $statusToLevelsMap")
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: addLevelInStatusMap: exception: $e")
        }
    }

    /**
     * Removes the level from all three lists and from levelsInfo in memory only. It does not save,
     * and levelIds keeps its id.
     */
    internal fun cleanupLevel(levelNum: Int) {
        try {
            statusToLevelsMap[LevelStatus.READY]?.remove(levelNum)
            statusToLevelsMap[LevelStatus.DOWNLOAD]?.remove(levelNum)
            statusToLevelsMap[LevelStatus.COMPLETED]?.remove(levelNum)
            levelsInfo.remove(levelNum)
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: cleanupLevel: levelsInfo: $levelsInfo")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: cleanupLevel: statusToLevelsMap: $statusToLevelsMap")
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: cleanupLevel: exception: $e")
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller reach statusToLevelsMap. A
     * status without a list gives a new empty list.
     */
    internal fun getLevelsWithStatus(
        levelStatus: LevelStatus,
        sort: Boolean = false
    ): List<Int> {
        try {
            if (!statusToLevelsMap.containsKey(levelStatus)) return mutableListOf()
            if (sort) statusToLevelsMap[levelStatus]?.sort()
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: getLevelsWithStatus: exception: $e")
        }
        return statusToLevelsMap[levelStatus] ?: mutableListOf()
    }

    /**
     * Returns the last element of the sorted READY list, or 0 when there is none. For example
     * READY [12, 9, 15] gives 15.
     */
    internal fun getHighestReadyLevel(): Int {
        try {
            val readyLevels = getLevelsWithStatus(LevelStatus.READY, true)
            return if (readyLevels.size > 0) readyLevels[readyLevels.size - 1]
            else 0
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: getHighestReadyLevel: exception: $e")
        }
        return 0
    }

    /**
     * Example: levelNum 10 with highest ready level 19 gives 10 levels available, so levelsLeft is
     * 40 and levels 20 to 59 are scanned. When no ready level reaches levelNum, levels 10 to 59
     * are scanned. If more than 50 ready levels lie ahead, levelsLeft is negative and the range is
     * empty. Returns true when any entry was filled.
     */
    internal fun markNewLevelsForDownload(levelNum: Int): Boolean {
        var dataChanged = false
        try {
            val highestReadyLevel = getHighestReadyLevel()
            var levelKey = levelNum
            var levelsLeft = MAXIMUM_READY_LEVELS
            if (highestReadyLevel >= levelKey) {
                //we still have levels left to play in cached content
                val levelsAvailable = (highestReadyLevel - levelKey) + 1
                levelsLeft = MAXIMUM_READY_LEVELS - levelsAvailable
                levelKey = highestReadyLevel + 1
            }
            if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContent: markNewLevelsForDownload: $highestReadyLevel $levelNum $levelKey $levelsLeft")

            // getAllLevels is called again for each level below. Catalog positions past its end
            // give null, and those levels are skipped.
            if (MainContentManager.getAllLevels() != null) {
                for (i in levelKey until levelKey + levelsLeft) {
                    //for each level with no asset flag it as ready
                    val level = MainContentManager.getAllLevels()!!.getOrNull(i-1) as? JsonObject
                    if (level != null) {
                        val id = level["id"]?.jsonPrimitive?.contentOrNull
                        if (id != null) {
                            // A placeholder is created only after the catalog entry is known to
                            // have an id.
                            if (!levelsInfo.containsKey(i)) levelsInfo[i] = LevelData("", "", "", LevelStatus.NONE)
                            val existingLevel = levelsInfo[i]!!
                            // Only NONE entries are filled. Levels already READY, DOWNLOAD,
                            // COMPLETED or INPROGRESS keep their data.
                            if (existingLevel.status == LevelStatus.NONE) {
                                //new level
                                existingLevel.id = id
                                existingLevel.ld = level["ld"]?.jsonPrimitive?.contentOrNull ?: ""
                                existingLevel.asset = level["asset"]?.jsonPrimitive?.contentOrNull ?: ""
                                // A level with no asset needs no download, so it becomes READY at
                                // once.
                                existingLevel.status = if (existingLevel.asset.isEmpty()) LevelStatus.READY else LevelStatus.DOWNLOAD
                                addLevelInStatusMap(existingLevel.status, i)
                                dataChanged = true
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: markNewLevelsForDownload: exception: $e")
        }
        return dataChanged
    }

    /**
     * Applies the same fill to one level. With force, it refills the level from the catalog
     * whatever its status, first removing a READY level's files or records. Without force, it
     * fills only NONE entries. saveData runs whenever the catalog entry has an id, even if nothing
     * changed.
     */
    internal suspend fun markLevelForDownload(levelNum: Int, force: Boolean = false) {
        //for each level with no asset flag it as ready
        try {
            if (MainContentManager.getAllLevels() != null) {
                val level = MainContentManager.getAllLevels()!!.getOrNull(levelNum-1) as? JsonObject
                if (level != null) {
                    val id = level["id"]?.jsonPrimitive?.contentOrNull
                    if (id != null) {
                        if (!levelsInfo.containsKey(levelNum)) levelsInfo[levelNum] = LevelData("", "", "", LevelStatus.NONE)

                        // delete assets if any before downloading again
                        if (force && levelsInfo[levelNum]!!.status == LevelStatus.READY) {
                            val assets = levelsInfo[levelNum]!!.asset
                            // When none of the asset files exists, only the in-memory records are
                            // dropped. When deleteLevel returns false, the entry stays as it was.
                            if (assetsExist(assets)) deleteLevel(levelNum)
                            else cleanupLevel(levelNum)
                        }

                        // the entry may have been removed by the cleanup above
                        if (!levelsInfo.containsKey(levelNum)) levelsInfo[levelNum] = LevelData("", "", "", LevelStatus.NONE)

                        if (force || levelsInfo[levelNum]!!.status == LevelStatus.NONE) {
                            levelsInfo[levelNum]!!.apply {
                                this.id = id
                                this.ld = level["ld"]?.jsonPrimitive?.contentOrNull ?: ""
                                this.asset = level["asset"]?.jsonPrimitive?.contentOrNull ?: ""
                                this.status = if (this.asset.isEmpty()) LevelStatus.READY else LevelStatus.DOWNLOAD
                                // Removing first keeps the level from appearing twice in the list
                                // for its new status, because addLevelInStatusMap appends without
                                // checking.
                                statusToLevelsMap[this.status]?.remove(levelNum)
                                addLevelInStatusMap(this.status, levelNum)
                            }
                        }
                        saveData()
                    }
                }
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: markNewLevelsForDownload: exception: $e")
        }
    }

    /**
     * The entry points Java calls. Each ignores calls until loadData is done and runs its body,
     * the top-level function of the same name in this package, on scopeFeatures.
     */
    fun handleOnLevelStart(levelNum: Int) {
        // Calls made before initDone are dropped, not queued.
        if (!initDone) return

        CoroutineManager.scopeFeatures.launch {
            com.mirevik.common.core.content.main.handleOnLevelStart(levelNum)
        }
    }

    fun handleOnLevelCompletion(levelNum: Int) {
        if (!initDone) return

        CoroutineManager.scopeFeatures.launch {
            com.mirevik.common.core.content.main.handleOnLevelCompletion(levelNum)
        }
    }

    fun fetchLevelDataAsString(levelNumber: Int, curLevelNum: Int) {
        if (!initDone) return

        CoroutineManager.scopeFeatures.launch {
            // The body takes the two numbers in the reverse order.
            com.mirevik.common.core.content.main.fetchLevelDataAsString(curLevelNum = curLevelNum, levelNumber = levelNumber)
        }
    }

    /**
     * The level leaves the status lists and levelsInfo on scopeFeatures, where the other handlers
     * change them. The method returns false, with both untouched, when deletion fails or throws.
     */
    internal suspend fun deleteLevel(levelNum: Int): Boolean {
        try {
            if (DownloadManager.deleteMainContent(DIRECTORY_NAME, levelNum)) {
                // Switches to the scope's context so that the record changes run where the
                // handlers make theirs. The call waits for them before returning true.
                withContext(CoroutineManager.scopeFeatures.coroutineContext) {
                    cleanupDeletedLevel(levelNum)
                    saveData()
                }
                return true
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: deleteLevel: exception: $e")
        }
        return false
    }

    /**
     * The asset field holds paths separated by ":". It returns true as soon as any one file
     * exists, so "a.png:b.png" is true when only b.png is present. An error on one file is logged
     * and the next is tried.
     */
    internal suspend fun assetsExist(assets: String): Boolean {
        if (assets.isEmpty()) return false

        for (i in assets.split(':'))
            try {
                if(DownloadManager.fileExists(DIRECTORY_NAME, i))
                    return true
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: MainContent: assetsExist: exception: $e")
            }

        return false
    }

    /**
     * Fills the template's placeholders in order with the environment name, the platform client,
     * the configured name, the game id and the asset path.
     */
    internal fun getAssetsUrl(asset: String): String {
        return "https://www.content-host.example/misc_web_server/content/main/%env%/%cli%/%name%/%gid%/assets/%asset%"
            .replace("%env%", Constants.getEnvName())
            .replace("%cli%", CoroutineManager.platform.client.toString())
            .replace("%name%", Constants.getCompanyName())
            .replace("%gid%", Constants.getGameId().toString())
            .replace("%asset%", asset)
    }

    /**
     * The level as "n|ld|asset-paths" from levelDataString, or "" when it cannot be served yet.
     */
    internal suspend fun getLevelData(levelNumber: Int): String = levelDataString(levelNumber)

    /**
     * Skipped on a first run. The counters are then not reset and keep adding up into the next
     * session's report.
     */
    private fun fireSessionTracking() {
        if (lastSessionContentVersion.isEmpty()) return

        try {
            TrackerShared().apply {
                parent = "feature"
                s1 = "main_content"
                s2 = "session"

                // s3 to s7 come from MainContentManager's JSON counters, and s8 to s12 from this
                // object's asset counters.
                s3 = MainContentManager.numRequests.toString()
                s4 = MainContentManager.numDownloads.toString()
                s5 = MainContentManager.numFails.toString()
                // Integer division: (1000, 3) reports 333, and a zero count reports "0".
                s6 =
                    if (MainContentManager.avgTimePerDownload.second > 0)
                        (MainContentManager.avgTimePerDownload.first / MainContentManager.avgTimePerDownload.second).toString()
                    else "0"
                s7 = MainContentManager.maxTimeForDownload.toString()

                s8 = numRequests.toString()
                s9 = numDownloads.toString()
                s10 = numFails.toString()
                s11 =
                    if (avgTimePerDownload.second > 0)
                        (avgTimePerDownload.first / avgTimePerDownload.second).toString()
                    else "0"
                s12 = maxTimeForDownload.toString()

                s13 = curContentVersion
                s14 = lastSessionContentVersion

                s15 = User.puzzleLevelNum.toString()
                val allLevels = MainContentManager.getAllLevels()
                s16 = (allLevels?.size ?: 0).toString()
                s17 = getLevelsWithStatus(LevelStatus.READY, true).toList().joinToString("_")
                // For example level 501 with 500 catalog levels gives "out_of_content". A null
                // catalog counts as 0 levels, so any positive level reads as out of content.
                s18 = if (User.puzzleLevelNum > (allLevels?.size ?: 0)) "out_of_content" else "no_out_of_content"
            }.also { shared ->
                TrackController.updateInPendingTracking(shared.getString())
            }

            // Both groups are reset only after the record is queued, and only in memory. The file
            // keeps the old values until the next save.
            numRequests = 0
            numDownloads = 0
            numFails = 0
            avgTimePerDownload = Pair(0L, 0)
            maxTimeForDownload = 0L

            MainContentManager.numRequests = 0
            MainContentManager.numDownloads = 0
            MainContentManager.numFails = 0
            MainContentManager.avgTimePerDownload = Pair(0L, 0)
            MainContentManager.maxTimeForDownload = 0L
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContent: fireSessionTracking: exception: $e")
        }
    }
}
