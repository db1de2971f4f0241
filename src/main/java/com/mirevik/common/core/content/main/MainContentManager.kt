/*
 * Holds the main puzzle content as one JSON object, kept in memory and cached in a local file.
 * initialise lets content run only when the infra flag is on, an experiment variant is chosen and
 * its runtimes load; it then reads the cached file and hands over to MainContent. syncToServer is
 * called with the current timestamp: until initialisation succeeds it only retries initialise, and
 * afterwards it downloads once per refresh interval. A download with a higher integer version
 * replaces the content, is written to disk and is passed to MainContent. The counters record
 * requests, failures and download timing.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.downloadManager.DownloadManager
import com.mirevik.common.supplemental.experiment.ExperimentManager
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.max

object MainContentManager {
    internal var numRequests = 0
    internal var numDownloads = 0
    internal var numFails = 0
    /**
     * first is the summed download time in ms and second is the number of timed downloads, so two
     * downloads of 200 and 400 ms give (600, 2), an average of 300.
     */
    internal var avgTimePerDownload = Pair(0L, 0) //sum, numDownloads
    internal var maxTimeForDownload: Long = 0
    /**
     * Set by syncToServer just before downloadContent, which subtracts it from the end time.
     */
    private var downloadStartTimestampMs: Long = 0

    @Volatile
    private var initDone = false
    /**
     * Starts at 0, so the first sync after initialisation downloads once curTimestamp reaches the
     * refresh interval.
     */
    private val lastSyncAt = atomic(0L)

    @Volatile
    private var loadDone = false

    private const val FILENAME = "main_puzzles_content.json"
    private val contentData = atomic<JsonObject?>(null)

    internal suspend fun initialise() {
        if (initDone) return
        if (!Constants.getIsMainContentInfraEnabled()) return

        // Variant 0 means this user gets no main content, and initDone stays false.
        val chosenVariantNum = ExperimentManager.getChosenVariant("main_content")
        if (chosenVariantNum == 0) return

        //check if variant supports content
        if (!MainContentRuntimes.loadRuntimes(chosenVariantNum)) return

        //check if this variant is involved in any tracking
        val shouldTrack = MainContentRuntimes.shouldFireTracking()
        CoroutineManager.platform.sendMainContentVariantUserStatus(shouldTrack)

        // Set only after every gate passes and the tracking status is sent, so a failed gate is
        // retried on the next sync call.
        initDone = true

        withContext(CoroutineManager.scopeFeatures.coroutineContext) {
            loadData()
            MainContent.loadData()
        }
    }

    private suspend fun loadData() {
        try {
            // A null result leaves contentData unset and loadDone false; read errors are logged
            // and swallowed by the catch.
            val response = CoroutineManager.fileManager.readJson(FILENAME, JsonObject.serializer())
            response?.let {
                contentData.value = it

                if (contentData.value != null) {
                    if (Util.shouldLog())
                        platformLog("MireVikSDK: Kmp: MainContentManager: loadData: ${Json.encodeToString(JsonObject.serializer(), contentData.value!!)}")

                    if (Util.shouldLog())
                        platformLog("MireVikSDK: Kmp: MainContentManager: loadData: done")

                    loadDone=true
                }
            }
        }
        catch (e:Exception) {
            platformLog("MireVikSDK: Kmp: MainContentManager: loadData: exception: ${e}")
        }
    }

    private suspend fun saveData(data : JsonObject?) {
        // A null argument writes nothing.
        if (data == null) return
        CoroutineManager.fileManager.writeJson(FILENAME, data, JsonObject.serializer())
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContentManager: saveData: ${data}")
    }

    internal fun saveLevelsData() {
        MainContent.saveData()
    }

    internal suspend fun syncToServer(curTimestamp: Long) {
        // While uninitialised, this call only initialises, so the first download waits for a later
        // call.
        if (!initDone) {
            initialise()
            return
        }
        if (!Constants.getIsMainContentInfraEnabled()) return

        //check if sync interval has passed
        //lastSyncAt is coroutine safe, so no mutex required here
        if (curTimestamp - lastSyncAt.value < Constants.MAIN_CONTENT_REFRESH_INTERVAL) return

        // Recorded before downloading, so a failed download still waits a full interval before the
        // next try.
        lastSyncAt.value = curTimestamp
        ++numRequests
        downloadStartTimestampMs = CoroutineManager.platform.curTimestampMs
        downloadContent()
    }

    private suspend fun downloadContent() {
        try {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContentManager: downloadContent called: ${getConfigUrl()}")

            val response: String? = DownloadManager.downloadJson(getConfigUrl())

            // A missing or unparseable response counts as a failure and records no timing.
            if (response == null) {
                ++numFails
                return
            }

            val parsedObjResult = runCatching {
                Json.parseToJsonElement(response).jsonObject
            }

            if (parsedObjResult.isFailure) {
                ++numFails
                return
            }

            val newDownloadedContentData = parsedObjResult.getOrThrow()

            //cache download stats
            val downloadEndTimestampMs = CoroutineManager.platform.curTimestampMs
            // Timing is recorded before the version check, so a rejected old version still counts
            // as a download.
            val timeTakenForDownload = downloadEndTimestampMs - downloadStartTimestampMs
            avgTimePerDownload = Pair(avgTimePerDownload.first + timeTakenForDownload, avgTimePerDownload.second+1)
            maxTimeForDownload = max(maxTimeForDownload, timeTakenForDownload)
            ++numDownloads

            // Versions are compared only when content already exists and both versions pass
            // isValidString; otherwise the download is accepted.
            if (contentData.value!=null) {
                val newDataVersion = newDownloadedContentData["version"]?.jsonPrimitive?.contentOrNull
                val curDataVersion = contentData.value!!["version"]?.jsonPrimitive?.contentOrNull

                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContentManager: content downloaded: version check: ${newDataVersion} ${curDataVersion}")

                if (newDataVersion.isValidString() && curDataVersion.isValidString()) {
                    // A non-integer version makes toInt throw; the outer catch logs it and keeps
                    // the current content.
                    val dataV = newDataVersion!!.toInt()
                    val curVersion = curDataVersion!!.toInt()

                    // For example, with a current version of "5", a download of "5" is dropped and
                    // a download of "6" goes on.
                    if (dataV <= curVersion) {
                        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContentManager: content downloaded: version check: old version received")
                        return
                    }
                }
            }

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContentManager: content downloaded: version check: new version received")

            // The raw string is decoded again; a failure here returns quietly without counting it
            // in numFails.
            val deserializedContentResult = runCatching {
                Json.decodeFromString(JsonObject.serializer(), response)
            }

            if (deserializedContentResult.isFailure) {
                return
            }

            //set content data
            contentData.value = deserializedContentResult.getOrThrow()

            //save data to disk for levels handling
            val tempData = contentData.value
            // The content is written to disk before MainContent is notified.
            saveData(tempData)

            //notify levels content data is received
            withContext(CoroutineManager.scopeFeatures.coroutineContext) { MainContent.handleOnContentDownload(contentData) }
        }
        catch (e : Exception) {
            platformLog("MireVikSDK: Kmp: MainContentManager: downloadContent: exception: ${e}")
        }
    }

    internal fun getAllLevels() : JsonArray? {
        // Null when there is no content or no "p" key; jsonArray throws if "p" is not an array.
        return contentData.value?.get("p")?.jsonArray
    }

    private fun getConfigUrl() : String {
        // Each placeholder is replaced by a runtime value; the variant segment becomes "var" plus
        // the number, so variant 2 gives "var2".
        return "https://www.content-host.example/misc_web_server/content/main/%env%/%cli%/%name%/%gid%/%variant%/content.json"
            .replace("%env%",     Constants.getEnvName())
            .replace("%cli%",     CoroutineManager.platform.client.toString())
            .replace("%name%",    Constants.getCompanyName())
            .replace("%gid%",     Constants.getGameId().toString())
            .replace("%variant%", "var" + ExperimentManager.getChosenVariant("main_content"))
    }
}
