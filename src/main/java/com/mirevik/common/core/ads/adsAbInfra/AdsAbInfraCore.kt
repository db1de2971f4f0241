/*
 * Loads a per-network ad configuration grouped by ad type, keeps it in memory, and turns an ad
 * type plus its experiment variant into numbered ad unit IDs. initialise starts one background
 * coroutine. That coroutine reads the disk cache with a 2 s limit, launches a network fetch, and
 * then runs the caller's callback on the main dispatcher. The fetch compares versions with the
 * cached one and, when it accepts the payload, rewrites only the disk file. Lookups in this
 * process therefore keep using whatever the cache read produced. getAdUnitIds reads the volatile
 * config and returns null until a cache load has decoded one.
 */
package com.mirevik.common.core.ads.adsAbInfra

import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.downloadManager.DownloadManager
import com.mirevik.common.supplemental.experiment.ExperimentManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Orchestrates: remote config fetch + disk cache + ad unit ID lookup by experiment variant.
 *
 * Remote config URL:
 *   <host>/misc_web_server/ads/<env>/<cli>/<companyName>/<gameId>/ads.json
 *
 * Priority (fast launch):
 *   1. Cached file loaded first (within 2 s or skipped)
 *   2. Callback invoked on the main thread
 *   3. Network fetch runs in background and updates the disk cache
 */
internal object AdsAbInfraCore {

    /**
     * Lenient parser for variant entries: keys that AdsAbVariantEntry does not define are skipped
     * instead of failing the whole network's decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private const val FILENAME = "ads_ab_config.json"

    /**
     * Maps network key to ad type JSON key (bn/it/rv) to a variant list indexed by experiment
     * variant. Only loadCachedConfig assigns it.
     */
    @Volatile private var config: Map<String, Map<String, List<AdsAbVariantEntry>>>? = null
    /**
     * Version string from the cached file. Null means no cache was read, which makes
     * fetchConfigFromServer skip the version check and accept the payload.
     */
    @Volatile private var cachedVersion: String? = null
    @Volatile private var initDone = false

    // ── Ad-type → JSON key ───────────────────────────────────────────────────
    private val adTypeToJsonKey = mapOf(
        "banner"        to "bn",
        "interstitial"  to "it",
        "rewarded_video" to "rv",
    )

    /**
     * Experiment IDs whose chosen variant index selects the position in each ad type's variant
     * list.
     */
    private val adTypeToExperiment = mapOf(
        "banner"        to "ads_ab_infra_bn",
        "interstitial"  to "ads_ab_infra_it",
        "rewarded_video" to "ads_ab_infra_rv",
    )

    // Number of d/bd entries to use per ad type
    private val adTypeCountLimits = mapOf(
        "banner"        to 1,
        "interstitial"  to 3,
        "rewarded_video" to 2,
    )

    // ── Initialise ────────────────────────────────────────────────────────────

    /**
     * [callback] is called on the main thread after cached data is loaded (or timeout).
     * Network fetch proceeds in the background.
     */
    internal fun initialise(callback: () -> Unit) {
        if (initDone) {
            callback()
            return
        }
        // Set before the async work finishes, so a second call runs its callback immediately even
        // while the first call's cache load is still in progress.
        initDone = true

        // The cache load is awaited with a 2000 ms cap, so a slow read is cancelled and the
        // callback still runs. The fetch is a child launch and is not awaited before the callback.
        CoroutineManager.scopeIO.launch {
            try {
                // Phase 1: load cache (fast, 2 s max)
                withTimeoutOrNull(2000L) { loadCachedConfig() }

                // Phase 2: network fetch in background (updates disk cache)
                launch { fetchConfigFromServer() }

                // Phase 3: call back on main thread
                withContext(CoroutineManager.platform.dispatcherMain) { callback() }
            } catch (e: Exception) {
                // Any failure still delivers the callback so the caller is not left waiting; an
                // exception thrown by the callback itself is swallowed.
                platformLog("MireVikSDK: Kmp: AdsAbInfraCore: initialise: exception: $e")
                try {
                    withContext(CoroutineManager.platform.dispatcherMain) { callback() }
                } catch (_: Exception) {}
            }
        }
    }

    // ── Cache ─────────────────────────────────────────────────────────────────

    private suspend fun loadCachedConfig() {
        try {
            // A missing file yields null and returns early, leaving config and cachedVersion null.
            val jsonObj = CoroutineManager.fileManager
                .readJson(FILENAME, JsonObject.serializer())
                ?: return
            cachedVersion = jsonObj["version"]?.jsonPrimitive?.contentOrNull
            // config becomes null when no network block decodes, and getAdUnitIds then returns
            // null for every request.
            config = decodeConfig(jsonObj)
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdsAbInfraCore: loadCachedConfig: done")
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdsAbInfraCore: loadCachedConfig: exception: $e")
        }
    }

    // ── Network fetch ─────────────────────────────────────────────────────────

    private suspend fun fetchConfigFromServer() {
        try {
            val url = getConfigUrl()
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdsAbInfraCore: fetchConfigFromServer: $url")

            val rawJson = DownloadManager.downloadJson(url) ?: return

            // Malformed JSON returns quietly without touching the cache file.
            val newObj = runCatching {
                Json.parseToJsonElement(rawJson).jsonObject
            }.getOrNull() ?: return

            // Version check: only accept newer version when cache exists
            if (cachedVersion != null) {
                val newVersion = newObj["version"]?.jsonPrimitive?.contentOrNull
                val oldVersion = cachedVersion
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdsAbInfraCore: fetchConfigFromServer: version check: $newVersion $oldVersion")
                // Rejects the payload only when both versions pass isValidString and the new
                // number is not higher. For example, cached "7" with fetched "7" or "6" returns
                // here, while "8" proceeds. A non-numeric version makes toInt throw, which is
                // caught below, so nothing is saved.
                if (newVersion.isValidString() && oldVersion.isValidString() &&
                    newVersion!!.toInt() <= oldVersion!!.toInt()
                ) {
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdsAbInfraCore: fetchConfigFromServer: version check: old version received")
                    return
                }
            }
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdsAbInfraCore: fetchConfigFromServer: version check: new version received")

            // Decoding here only validates: a payload with no decodable network block is not
            // written, and the result is not assigned to config.
            decodeConfig(newObj) ?: return
            CoroutineManager.fileManager.writeJson(FILENAME, newObj, JsonObject.serializer())
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdsAbInfraCore: fetchConfigFromServer: saved to disk")
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdsAbInfraCore: fetchConfigFromServer: exception: $e")
        }
    }

    // ── Decode ────────────────────────────────────────────────────────────────

    private fun decodeConfig(jsonObj: JsonObject): Map<String, Map<String, List<AdsAbVariantEntry>>>? {
        val result = mutableMapOf<String, Map<String, List<AdsAbVariantEntry>>>()
        // Each top-level key is treated as a network. Non-object values such as a version
        // primitive are skipped, as is any network whose map fails to decode.
        for ((networkKey, networkVal) in jsonObj) {
            if (networkVal !is JsonObject) continue
            val adTypeMap = runCatching {
                json.decodeFromJsonElement<Map<String, List<AdsAbVariantEntry>>>(networkVal)
            }.getOrNull() ?: continue
            result[networkKey] = adTypeMap
        }
        return result.takeIf { it.isNotEmpty() }
    }

    /**
     * Placeholders are replaced with the environment name, platform client, company name and game
     * ID.
     */
    private fun getConfigUrl(): String = "https://www.game-config.example/misc_web_server/ads/%env%/%cli%/%name%/%gid%/ads.json"
        .replace("%env%", Constants.getEnvName())
        .replace("%cli%", CoroutineManager.platform.client.toString())
        .replace("%name%", Constants.getCompanyName())
        .replace("%gid%", Constants.getGameId().toString())

    // ── Unit ID lookup ────────────────────────────────────────────────────────

    /**
     * Returns adId map for the given provider + adType, respecting the AB variant,
     * minimum build (b) fallback, and count limits.
     *
     * Returns `null` if no config is loaded or nothing matches.
     */
    internal fun getAdUnitIds(networkKey: String, adType: String, configType: String): Map<String, String>? {
        return try {
            val cfg = config ?: return null
            val networkConfig = cfg[networkKey] ?: return null
            val jsonKey = adTypeToJsonKey[adType] ?: return null
            val variants = networkConfig[jsonKey] ?: return null
            val eid = adTypeToExperiment[adType] ?: return null
            val variantIndex = ExperimentManager.getChosenVariant(eid)
            // Out-of-range indices, including negative ones, give null rather than a default
            // variant.
            if (variantIndex < 0 || variantIndex >= variants.size) return null

            // Fall back to variant 0 when the chosen variant needs a newer build
            val buildNumber = CoroutineManager.platform.buildNumber
            val currentEntry = variants[variantIndex]
            // Only a non-zero variant falls back, and b of -1 means no minimum build. For example,
            // variant 2 with b=50 on build 40 uses variants[0].
            val useFallback = variantIndex > 0 &&
                    currentEntry.b != -1 &&
                    buildNumber < currentEntry.b
            val effectiveEntry = if (useFallback) variants[0] else currentEntry
            // After a fallback the adc list is never chosen.
            val checkForDeprecated = !useFallback

            // Picks which list to read. bd applies when the effective entry still needs a newer
            // build, which can happen for variant 0 or the fallback entry. adc applies to
            // interstitials requested with configType "adc" whose adc list is non-empty. Every
            // other case reads d.
            val deprecatedFlag = when {
                effectiveEntry.b != -1 && buildNumber < effectiveEntry.b -> "bd"
                checkForDeprecated && adType == "interstitial" && configType == "adc" -> {
                    if (effectiveEntry.adc?.isNotEmpty() == true) "adc" else "d"
                }
                else -> "d"
            }

            val units: List<String>? = when (deprecatedFlag) {
                "adc" -> effectiveEntry.adc
                "bd"  -> effectiveEntry.bd
                else  -> effectiveEntry.d
            }

            if (units.isNullOrEmpty()) return null
            val filtered = units.filter { it.isNotEmpty() }
            if (filtered.isEmpty()) return null

            // adc lists are returned whole, while d and bd lists are capped by adTypeCountLimits
            // after blanks are removed. For example, an interstitial d of ["a","","b","c","e"]
            // becomes ["a","b","c"].
            val limited = if (deprecatedFlag != "d" && deprecatedFlag != "bd") {
                filtered
            } else {
                filtered.take(adTypeCountLimits[adType] ?: filtered.size)
            }

            // Keys are numbered from 1 in list order, for example interstitial_ad_1_ followed by
            // the network key.
            buildMap {
                limited.forEachIndexed { index, id ->
                    put("${adType}_ad_${index + 1}_$networkKey", id)
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and reported as no match.
            platformLog("MireVikSDK: Kmp: AdsAbInfraCore: getAdUnitIds: exception: $e")
            null
        }
    }
}
