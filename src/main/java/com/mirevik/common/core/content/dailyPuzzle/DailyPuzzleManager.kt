package com.mirevik.common.core.content.dailyPuzzle

import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.downloadManager.DownloadManager
import com.mirevik.common.supplemental.experiment.ExperimentManager
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object DailyPuzzleManager {
    @Volatile private var initDone: Boolean = false
    @Volatile private var loadDone: Boolean = false

    private const val FILENAME = "daily_puzzles_content.json"
    private val lastSyncAt = atomic(0L)
    private val contentData = atomic<JsonObject?>(null)

    /**
     * When initialise() is called, it will load the previously saved content
     * from the local file in the background.
     */
    internal fun initialise() {
        if (initDone) return
        if (!Constants.getIsDailyPuzzleContentHostingEnabled()) return
        // Set only after the flag check, so a call made while hosting is disabled does not block a
        // later call.
        initDone = true
        CoroutineManager.scopeIO.launch { loadData() }
    }

    suspend fun loadData() {
        try {
            // load the previously saved content from disk
            val str = CoroutineManager.fileManager.readJson(FILENAME, String.serializer())

            // convert the json data into a JsonObject in case we reached here
            if (str != null) {
                // Unreadable file content leaves contentData null and loadDone false.
                contentData.value = runCatching {
                    Json.parseToJsonElement(str).jsonObject
                }.getOrNull()

                if (contentData.value != null) {
                    if (Util.shouldLog()) {
                        platformLog(
                            "MireVikSDK: Kmp: DailyPuzzleManager: loadData: " + Json.encodeToString(
                                JsonObject.serializer(),
                                contentData.value!!
                            )
                        )
                    }
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: DailyPuzzleManager: loadData: done")
                    }
                    loadDone = true
                }
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: DailyPuzzleManager: loadData: exception: $e")
        }
    }

    private suspend fun saveData(data: String) {
        CoroutineManager.fileManager.writeJson(FILENAME, data, String.serializer())

        if (Util.shouldLog())
            platformLog("MireVikSDK: Kmp: DailyPuzzleManager: saveData: $data")
    }

    /**
     * Will ensure that the local data will be populated with the content in the server.
     *
     * @param curTimestamp Need the current time in seconds to validate whether we should sync from server
     */
    internal suspend fun syncToServer(curTimestamp: Long) {
        if (!Constants.getIsDailyPuzzleContentHostingEnabled()) return

        // sync at most once every 15 minutes
        if (curTimestamp - lastSyncAt.value < Constants.DAILY_PUZZLES_SYNC_INTERVAL) return
        // The timestamp is recorded before downloading, so a failed download still waits the full
        // 900 seconds. For example, after a sync at 1000 the call at 1899 returns and the call at
        // 1900 syncs.
        lastSyncAt.value = curTimestamp

        downloadContent()
    }

    /**
     * Downloads the content. Will validate with the old version, if needs
     * to save the new version.
     */
    private suspend fun downloadContent() {
        try {
            if (Util.shouldLog())
                platformLog("MireVikSDK: Kmp: DailyPuzzleManager: downloadContent called: ${getConfigUrl()}")

            val strData = DownloadManager.downloadJson(getConfigUrl())

            if (strData == null)
                return

            var jsonData =
                runCatching { Json.parseToJsonElement(strData).jsonObject }.getOrNull()

            // the received content is invalid
            if (jsonData == null)
                return

            // will update the data only if the version is newer
            if (contentData.value != null) {
                val oldver = jsonData["version"]?.jsonPrimitive?.contentOrNull
                val curVersion = contentData.value!!["version"]?.jsonPrimitive?.contentOrNull

                if (Util.shouldLog())
                    platformLog("MireVikSDK: Kmp: DailyPuzzleManager: content downloaded: version check: $oldver $curVersion")

                // oldver holds the downloaded version and curVersion the stored one. The download
                // is dropped when it is not newer, e.g. 7 against 7. If either version fails the
                // check, the download is accepted. A version that is not an integer makes toInt
                // throw, and the catch below drops the download.
                if (oldver.isValidString() && curVersion.isValidString()
                    && oldver!!.toInt() <= curVersion!!.toInt())
                {
                    if (Util.shouldLog())
                        platformLog("MireVikSDK: Kmp: DailyPuzzleManager: content downloaded: version check: old version received")
                    return
                }
            }

            if (Util.shouldLog())
                platformLog("MireVikSDK: Kmp: DailyPuzzleManager: content downloaded: version check: new version received")

            // Memory is updated only after this parse succeeds. The raw server string, not a
            // re-encoding, is what gets written to disk.
            jsonData = runCatching {
                Json.decodeFromString(JsonObject.serializer(), strData)
            }.getOrNull()

            // the received content is invalid
            if (jsonData == null)
                return

            // Otherwise, first update the data
            contentData.value = jsonData

            // Saving data
            saveData(strData)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: DailyPuzzleManager: downloadContent: exception: $e")
        }
    }

    /**
     * Returns the daily puzzle data
     *
     * @param useUTC Whether to get the timestamp value in UTC
     * @return The mapped format of the daily puzzle data
     */
    internal fun getDailyPuzzleData(useUTC: Boolean): String {
        try {
            // Returns "" when nothing is loaded, when the variant or today's date is missing, and
            // on any exception.
            if (contentData.value == null) return ""

            // get the variant data
            val chosenVariant = "var" + ExperimentManager.getChosenVariant("daily_puzzle")
            // Variant sections are keyed "var" followed by the chosen variant.
            val variantData = contentData.value?.get(chosenVariant)

            if (variantData is JsonObject) {

                // get the midnight date formatted 'YYYYMMDD'
                val key = CoroutineManager.platform.getMidnightDateInYYYYMMDD(useUTC)

                val puzzleData = variantData.get(key) as? JsonObject

                if (Util.shouldLog())
                    platformLog("MireVikSDK: Kmp: DailyPuzzleManager: getDailyPuzzleData: puzzleData in variant: $key $puzzleData")

                // if present, convert into a string and return
                if (puzzleData != null) {
                    // Entries are joined as key=value with ":" between them, e.g. {"a":1,"b":"x"}
                    // becomes "a=1:b=x". A JSON null renders as "null", and an empty object gives
                    // "".
                    val endIndex = puzzleData.size - 1
                    var i = 0
                    return puzzleData.entries.joinToString("") {
                        val res = "${it.key}=${it.value.jsonPrimitive.contentOrNull ?: it.value.toString()}"

                        if (i != endIndex) {
                            i++
                            "$res:"
                        } else {
                            res
                        }
                    }
                }
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: DailyPuzzleManager: getDailyPuzzleData: exception: ${e.message}")
        }

        return ""
    }

    /**
     * Returns the formatted content url
     *
     * @return Formatted url
     */
    private fun getConfigUrl(): String {
        return "https://www.puzzlestudio.example/misc_web_server/content/daily_puzzle/%env%/%cli%/%name%/%gid%/content.json"
            .replace("%env%", Constants.getEnvName())
            .replace("%cli%", CoroutineManager.platform.client.toString())
            .replace("%name%", Constants.getCompanyName())
            .replace("%gid%", Constants.getGameId().toString())
    }
}
