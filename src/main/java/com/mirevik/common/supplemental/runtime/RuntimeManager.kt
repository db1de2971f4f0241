/*
 * Keeps a JSON object of runtime configuration in memory and serves it to callers. The object is
 * first loaded from a local file, then refreshed from a server on a throttled schedule. Loading
 * ends by opening a gate, made of a flag plus a deferred, that other code can wait on whether or
 * not the file was read. A download whose numeric version is not above the stored one is
 * discarded, but it still marks the download done and triggers Main's config-dependent setup;
 * otherwise the new text replaces the held object and is saved to the file. Game lookups try
 * SegmentManager's merged config for a variant first and fall back to the JSON held here.
 */
package com.mirevik.common.supplemental.runtime

import com.mirevik.common.Main
import com.mirevik.common.core.segment.SegmentManager
import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.downloadManager.DownloadManager
import com.mirevik.common.supplemental.experiment.ExperimentManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object RuntimeManager {
    private const val FILENAME = "runtime_data.json"

    /**
     * Guards initialise against repeat calls; a second call returns without starting another
     * platform load.
     */
    private var initDone: Boolean = false

    internal val loadDone = atomic(false)
    /**
     * Completed at most once, together with loadDone, by completeLoadGate or by loadData's finally
     * block, so waiters resume even when loading failed.
     */
    internal val loadDoneDeferred = CompletableDeferred<Unit>()
    internal val downloaded = atomic(false)
    /**
     * Timestamp of the last accepted sync attempt; 0 lets the first call through once curTimestamp
     * reaches the sync interval.
     */
    private val lastSyncAt = atomic(0L)

    /**
     * Null until a file or download yields a parseable JSON object; readers treat null as "no
     * data" and return "".
     */
    private val runtimeData = atomic<JsonObject?>(null)

    fun initialise() {
        if (initDone) return
        initDone = true
        runtimeManagerPlatformLoad()
    }

    /**
     * Opens the same gate loadData opens, for paths that finish loading without calling loadData;
     * the isCompleted check makes repeat calls harmless.
     */
    internal fun completeLoadGate() {
        loadDone.value = true
        if (!loadDoneDeferred.isCompleted) {
            loadDoneDeferred.complete(Unit)
        }
    }

    internal suspend fun runLoadDataForIos() {
        loadData()
    }

    /**
     * An unparseable file sets runtimeData to null rather than keeping an earlier value; a missing
     * file leaves it unchanged.
     */
    private suspend fun loadData() {
        try {
            val content = CoroutineManager.fileManager.readJson(FILENAME, String.serializer())
            if (content != null) {
                runtimeData.value = runCatching {
                    Json.parseToJsonElement(content).jsonObject
                }.getOrNull()
                if (runtimeData.value != null) {
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: RuntimeManager: loadData: ${Json.encodeToString(JsonObject.serializer(), runtimeData.value!!)}")
                    }
                }
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeManager: loadData: done")
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: RuntimeManager: loadData: exception: $e")
        } finally {
            // Runs on success, on a missing file and on an exception alike, so anything awaiting
            // loadDoneDeferred is never left hanging.
            loadDone.value = true
            if (!loadDoneDeferred.isCompleted) {
                loadDoneDeferred.complete(Unit)
            }
        }
    }

    private suspend fun saveData(data: String) {
        CoroutineManager.fileManager.writeJson(FILENAME, data, String.serializer())
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: RuntimeManager: saveData: $data")
        }
    }

    /**
     * The timestamp is recorded before downloading, so a failed or rejected download still blocks
     * retries for a full interval.
     */
    internal suspend fun syncToServer(curTimestamp: Long) {
        if (!Constants.getIsRuntimesServiceEnabled()) return
        if (curTimestamp - lastSyncAt.value < Constants.RUNTIMES_SYNC_INTERVAL) return
        lastSyncAt.value = curTimestamp
        downloadRuntimes()
    }

    private suspend fun downloadRuntimes() {
        try {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeManager: downloadRuntimes called: ${getConfigUrl()}")
            }
            // A failed download or a non-object body ends the sync silently, with no state
            // changed.
            val str = DownloadManager.downloadJson(getConfigUrl()) ?: return
            val json = runCatching { Json.parseToJsonElement(str).jsonObject }.getOrNull() ?: return

            if (runtimeData.value != null) {
                // Despite the names, oldVersion is read from the freshly downloaded JSON and
                // curVersion from the stored data.
                val oldVersion = json.get("version")?.jsonPrimitive?.contentOrNull
                val curVersion = runtimeData.value!!.get("version")?.jsonPrimitive?.contentOrNull
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: RuntimeManager: runtimes downloaded: version check: $oldVersion $curVersion")
                }
                // Numeric comparison: downloaded "3" against stored "5" is rejected, while "6"
                // against "5" falls through and replaces the data. A non-numeric version throws
                // NumberFormatException, which the outer catch logs without storing anything.
                if (oldVersion.isValidString() &&
                    curVersion.isValidString() &&
                    oldVersion!!.toInt() <= curVersion!!.toInt()) {
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: RuntimeManager: runtimes downloaded: version check: old version received")
                    }
                    // Even a rejected download counts as done, so config-dependent features start
                    // with the data already held.
                    downloaded.value = true
                    Main.initialiseConfigDependentFeatures()
                    return
                }
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeManager: runtimes downloaded: version check: new version received")
            }

            // The features are initialised before saveData, so a failed write does not undo the
            // in-memory update or the setup.
            runtimeData.value = runCatching {
                return@runCatching Json.decodeFromString<JsonObject>(str)
            }.getOrNull() ?: return
            downloaded.value = true
            Main.initialiseConfigDependentFeatures()

            saveData(str)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: RuntimeManager: downloadRuntimes: exception: $e")
        }
    }

    /**
     * Only values that are JSON objects are returned, as their JSON text; a key holding a
     * primitive or an array gives "".
     */
    internal fun getRuntimeData(key: String): String {
        // When the platform's client value is 0, the lookup goes to the platform and this object's
        // data is ignored.
        if (CoroutineManager.platform.client == 0) {
            return CoroutineManager.platform.getRuntimeData(key)
        }

        if (runtimeData.value == null) return ""
        return try {
            (runtimeData.value?.get(key) as? JsonObject)?.toString() ?: ""
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: RuntimeManager: getRuntimeData: exception: $key - ${e.message}")
            ""
        }
    }

    /**
     * Two-layer game key dispatcher.
     *
     * Keys must begin with "game_". Two shapes are handled:
     *
     * 1. Explicit `*_varN` (`game_x_y_var3`):
     *    a. Try segment for feature = `game_x_y`, variant = N. If a row matches, use it.
     *    b. Else read JSON under exact key `game_x_y_var3` and flatten.
     *
     * 2. Un-suffixed game feature (`game_x_y`):
     *    a. Ask ExperimentManager for the chosen variant (0 = disabled).
     *    b. If 0, read JSON under `game_x_y` and flatten.
     *    c. If non-zero, try segment for feature = `game_x_y`, variant = ch. If a row matches, use it.
     *    d. Else read JSON under `game_x_y_var<ch>`. If found, flatten.
     *    e. Else read JSON under `game_x_y` (base). If found, flatten.
     *    f. Else return "".
     *
     * Flattened entries are joined as `k1=v1:k2=v2`.
     */
    fun getRuntimeDataForGame(key: String): String {
        // Any key without the "game_" prefix returns "" before any lookup or logging.
        if (!key.startsWith("game_")) return ""
        try {
            val parsed = parseKey(key)
            if (parsed.isExplicit) {
                // Explicit variant key (game_x_y_varN).
                val mergedConfig = runSegSafely {
                    SegmentManager.mergedConfigForGameSync(parsed.feature, parsed.variant)
                }
                if (mergedConfig != null) {
                    return flatten(mergedConfig)
                }
                return flattenRaw(getRuntimeData(key))
            }

            // Un-suffixed feature: ask for the chosen variant, defaulting to 0 (JSON path) on failure.
            val ch = runCatching { ExperimentManager.getChosenVariant(parsed.feature) }.getOrDefault(0)
            if (ch == 0) {
                return flattenRaw(getRuntimeData(parsed.feature))
            }
            val mergedConfig = runSegSafely {
                SegmentManager.mergedConfigForGameSync(parsed.feature, ch)
            }
            if (mergedConfig != null) {
                return flatten(mergedConfig)
            }
            // Example: for feature game_x_y with chosen variant 2, this reads game_x_y_var2, then
            // falls back to game_x_y.
            val varRaw = getRuntimeData(parsed.feature + "_var$ch")
            if (varRaw.isNotEmpty()) return flattenRaw(varRaw)
            val baseRaw = getRuntimeData(parsed.feature)
            if (baseRaw.isNotEmpty()) return flattenRaw(baseRaw)
            return ""
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: RuntimeManager: getRuntimeDataForGame: exception: $key - ${e.message}")
            return ""
        }
    }

    /**
     * Turns a segment failure into null so that the caller falls back to the JSON path instead of
     * failing the whole lookup.
     */
    private inline fun runSegSafely(block: () -> Map<String, String>?): Map<String, String>? {
        return try {
            block()
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: RuntimeManager: getRuntimeDataForGame: segmentation failed: ${e.message}")
            null
        }
    }

    private data class ParsedKey(val feature: String, val variant: Int?, val isExplicit: Boolean)

    /**
     * Requires at least one character between "game_" and "_var", so "game_var3" does not match
     * and is treated as un-suffixed.
     */
    private val GAME_KEY_VAR_REGEX = Regex("^game_.+_var(\\d+)$")

    /**
     * A digit suffix too large for Int makes toIntOrNull return null, so such a key is parsed as
     * un-suffixed with the whole key as its feature.
     */
    private fun parseKey(key: String): ParsedKey {
        val match = GAME_KEY_VAR_REGEX.matchEntire(key)
        if (match != null) {
            val n = match.groupValues[1].toIntOrNull()
            if (n != null) {
                // lastIndexOf strips only the final suffix: "game_a_var1_var2" gives feature
                // "game_a_var1" and variant 2.
                val feature = key.substring(0, key.lastIndexOf("_var"))
                return ParsedKey(feature, n, true)
            }
        }
        return ParsedKey(key, null, false)
    }

    private fun flatten(map: Map<String, String>): String {
        return joinPairs(map.entries.map { (k, v) -> k to v })
    }

    /**
     * Returns "" for empty input or for text that is not a JSON object.
     */
    private fun flattenRaw(raw: String): String {
        if (raw.isEmpty()) return ""
        val json = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return ""
        // String primitives lose their quotes, JSON null becomes "null", and nested objects or
        // arrays keep their JSON text. For example, {"a":"b","c":1} gives "a=b:c=1".
        val pairs = json.entries.map { (k, v) ->
            val valueStr = when (v) {
                is JsonPrimitive -> v.contentOrNull ?: v.toString()
                else -> v.toString()
            }
            k to valueStr
        }
        return joinPairs(pairs)
    }

    /**
     * Separators go only between entries, so an empty list gives "" and a single pair has no
     * trailing colon.
     */
    private fun joinPairs(pairs: List<Pair<String, String>>): String {
        val sb = StringBuilder()
        for (i in pairs.indices) {
            val (k, v) = pairs[i]
            sb.append("$k=$v")
            if (i != pairs.size - 1) sb.append(":")
        }
        return sb.toString()
    }

    /**
     * Fills the path placeholders from the environment name, the platform client value, the
     * company name and the game id.
     */
    private fun getConfigUrl(): String {
        return "https://www.gameserver.example/misc_web_server/runtimes/%env%/%cli%/%name%/%gid%/config.json"
                .replace("%env%", Constants.getEnvName())
                .replace("%cli%", CoroutineManager.platform.client.toString())
                .replace("%name%", Constants.getCompanyName())
                .replace("%gid%", Constants.getGameId().toString())
    }
}
