/*
 * Keeps a JSON content catalog in memory, cached in a local file and refreshed from a remote
 * server. initialise starts a one-time background load from disk when the feature is enabled.
 * syncToServer, given the current time, throttles downloads, accepts a remote catalog only if its
 * version number is higher, and writes the accepted catalog back to disk. getCatalogItem turns one
 * object from an array under a top-level key into a key=value string joined by @, and reports
 * every lookup to tracking. Loading, downloading and lookups share one atomic reference, so a
 * lookup sees the last stored snapshot and returns "" until one exists.
 */
package com.mirevik.common.core.content.catalog

import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.downloadManager.DownloadManager
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.TrackingFractions
import com.mirevik.common.supplemental.track.model.TrackerShared

import kotlinx.atomicfu.AtomicLong
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Global File Name: content_catalog.json
 * */

object ContentCatalogCore {

    private const val FILENAME = "content_catalog.json"

    /**
     * When the feature is disabled, initialise returns before this is set, so a later call can
     * still start loading.
     */
    @Volatile private var initDone = false
    @Volatile private var loadDone = false

    /**
     * Starts at 0, so the first syncToServer call whose timestamp is at least the sync interval
     * downloads.
     */
    private val lastSyncAt: AtomicLong = atomic(0L)
    /**
     * Null until a disk load or download succeeds; every lookup reads this one snapshot.
     */
    private val contentData: AtomicRef<JsonObject?> = atomic(null)

    internal fun initialise() {
        if (initDone || !Constants.getIsContentCatalogEnabled()) return
        initDone = true
        CoroutineManager.scopeIO.launch { loadData() }
    }

    // ── Load from disk ────────────────────────────────────────────────────────────

    suspend fun loadData() {
        try {
            // A null result, such as when no cached file exists, leaves the current catalog
            // unchanged.
            val data = CoroutineManager.fileManager
                .readJson(FILENAME, JsonObject.serializer())
            if (data != null) {
                contentData.value = data
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ContentCatalogCore: loadData: done")
                loadDone = true
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ContentCatalogCore: loadData: exception: $e")
        }
    }

    private suspend fun saveData(data: JsonObject?) {
        // Nothing is written when there is no catalog, so an existing file is never replaced by an
        // empty one.
        data ?: return
        CoroutineManager.fileManager.writeJson(FILENAME, data, JsonObject.serializer())
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ContentCatalogCore: saveData: done")
    }

    // ── Server sync ───────────────────────────────────────────────────────────────

    internal suspend fun syncToServer(curTimestamp: Long) {
        if (!Constants.getIsContentCatalogEnabled()) return
        // With lastSyncAt at 1000 and an interval of 600, a call at 1500 returns here and a call
        // at 1600 goes on.
        if (curTimestamp - lastSyncAt.value < Constants.CONTENT_CATALOG_SYNC_INTERVAL) return
        // The time is recorded before downloading, so a failed download also waits a full interval
        // before the next try.
        lastSyncAt.value = curTimestamp
        downloadContent()
    }

    private suspend fun downloadContent() {
        try {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ContentCatalogCore: downloadContent called: ${getConfigUrl()}")

            // A missing download or text that does not parse as a JSON object ends the sync
            // quietly and keeps the old catalog.
            val jsonString = DownloadManager.downloadJson(getConfigUrl()) ?: return

            val newJson = runCatching { Json.parseToJsonElement(jsonString).jsonObject }
                .getOrNull() ?: return

            // Version check — only accept if remote version > current version
            contentData.value?.let { existing ->
                val newVersion = newJson["version"]?.jsonPrimitive?.contentOrNull
                // The check runs only when a catalog is already loaded; with none, any parsed
                // download is accepted.
                val curVersion = existing["version"]?.jsonPrimitive?.contentOrNull
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ContentCatalogCore: downloadContent: version check: $newVersion $curVersion")
                // If either version fails isValidString, the check is skipped and the download
                // replaces the catalog.
                if (newVersion.isValidString() && curVersion.isValidString()) {
                    // Versions compare as integers, so remote "10" beats current "9"; a
                    // non-numeric version throws, and the catch below drops the update.
                    if (newVersion!!.toInt() <= curVersion!!.toInt()) {
                        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ContentCatalogCore: downloadContent: version check: old version received")
                        return
                    }
                }
            }

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ContentCatalogCore: downloadContent: version check: new version received")
            // A second decode failure returns and keeps the previous catalog.
            contentData.value = runCatching {
                Json.decodeFromString(JsonObject.serializer(), jsonString)
            }.getOrNull() ?: return

            saveData(contentData.value)

        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ContentCatalogCore: downloadContent: exception: $e")
        }
    }

    // ── Catalog lookup ────────────────────────────────────────────────────────────

    /**
     * @param key      Top-level key in the content catalog JSON.
     * @param index    Index into the array under that key.
     * @return Formatted "k1=v1@k2=v2@..." string, or "" if key/index not found.
     */
    internal fun getCatalogItem(
        key: String,
        index: Int
    ): String {
        var result   = ""
        var typeExists = false
        // Holds the array size as text, left "" when the key has no array.
        var itemCount  = ""
        try {
            val data = contentData.value
            // Each early exit fires its own tracking event and returns, so a lookup reports
            // exactly once.
            if (data == null) { fireTracking(key, index, "", false, ""); return "" }

            // A value under the key that is not an array throws, and the catch leaves typeExists
            // false.
            val arr = data[key]?.jsonArray
            if (arr == null) { fireTracking(key, index, "", false, ""); return "" }

            typeExists = true
            itemCount  = arr.size.toString()

            // For an array of 3, index 3 or -1 lands here and reports that the key exists along
            // with its size.
            if (arr.isEmpty() || index < 0 || index >= arr.size) {
                fireTracking(key, index, "", true, itemCount); return ""
            }

            val item = arr[index].jsonObject
            // An item {"a":"x@y","b":2} becomes "a=x-y@b=2". A nested object or array value
            // throws, so the result stays "".
            result = item.entries.toList()
                .mapIndexed { _, (k, v) ->
                    val safeKey = k.replace("@", "-").replace("=", "-")
                    val safeVal = (v.jsonPrimitive.contentOrNull ?: v.toString())
                        .replace("@", "-").replace("=", "-")
                    "$safeKey=$safeVal"
                }
                .joinToString("@")

        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ContentCatalogCore: getCatalogItem: exception: ${e.message}")
        }

        // Reached on success and after any caught exception, with the values gathered up to the
        // point of failure.
        fireTracking(key, index, result, typeExists, itemCount)
        return result
    }

    // ── Tracking ──────────────────────────────────────────────────────────────────

    private fun fireTracking(key: String, index: Int, result: String, typeExists: Boolean, itemCount: String) {
        try {
            // The TrackingFractions check can skip an event; any thrown error is only logged, so
            // tracking never fails a lookup.
            if (!TrackingFractions.shouldFireTracking("catalog_item")) return
            TrackController.updateInPendingTracking(
                TrackerShared().apply {
                    parent = "feature"
                    s1     = "catalog_item"
                    s2     = key
                    s3     = index.toString()
                    s4     = (result.length > 0).toString()
                    // The version is read when the event fires, so it reflects whichever catalog
                    // is current at that moment.
                    s5     = contentData.value?.get("version")?.jsonPrimitive?.contentOrNull ?: ""
                    s6     = typeExists.toString()
                    s7     = itemCount
                    s8     = result
                }.getString()
            )
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ContentCatalogCore: fireTracking: exception: ${e.message}")
        }
    }

    // ── Config URL ────────────────────────────────────────────────────────────────

    private fun getConfigUrl(): String {
        // Fills the environment, client, company and game id placeholders into the template.
        return "https://www.catalog-host.example/misc_web_server/content/catalog/%env%/%cli%/%name%/%gid%/catalog.json"
            .replace("%env%", Constants.getEnvName())
            .replace("%cli%", CoroutineManager.platform.client.toString())
            .replace("%name%", Constants.getCompanyName())
            .replace("%gid%", Constants.getGameId().toString())
    }
}
