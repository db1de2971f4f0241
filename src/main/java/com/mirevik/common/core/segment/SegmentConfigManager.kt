package com.mirevik.common.core.segment

import com.mirevik.common.core.historic.HistoricDatabaseManager
import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.downloadManager.DownloadManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Segment configuration manager.
 *
 * Holds a single cached [SegmentConfigRoot] (pre-parsed feature + segment definitions with every
 * condition query parsed), and is the one place that downloads updates from the server.
 *
 *   - Boot hydrate reads segment_config.json (written by the last successful download), parses it
 *     once, populates [parsedRoot].
 *   - Download success → client-side parse completes before the swap, the raw blob is written to
 *     disk, then [parsedRoot] is swapped. If the historic database is ready,
 *     [EvalTrigger.SegmentConfigChanged] is fired.
 *   - A download whose top-level JSON or schema version can't be parsed doesn't replace the
 *     current config; malformed features and segments are dropped individually.
 */
object SegmentConfigManager {
    private const val FILENAME = "segment_config.json"

    @Volatile
    private var parsedRoot: SegmentConfigRoot? = null

    internal val current: SegmentConfigRoot? get() = parsedRoot

    /**
     * One-shot init barrier, set once [preloadAndParse] has finished (success, failure or timeout).
     */
    internal val loadDone = atomic(false)
    internal val loadDoneDeferred = CompletableDeferred<Unit>()

    private val lastDownloadAt = atomic(0L)

    /** Decoder tolerant of future additive server-config fields. */
    private val tolerantJson: Json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Hydrate from local disk + parse all condition queries in one pass. Flips [loadDone] on exit
     * (success, failure, or timeout).
     */
    internal suspend fun preloadAndParse() {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [SEG-INIT][SEG-PARSE] SegmentConfigManager.preloadAndParse: entry")
        }
        try {
            // Bound the disk read so a slow I/O or a file-manager hang can't stall the caller.
            val hydrated = withTimeoutOrNull(Constants.SEGMENT_PRELOAD_TIMEOUT_MS) {
                val jsonElement = CoroutineManager.fileManager.readJson(FILENAME, JsonObject.serializer())
                    ?: return@withTimeoutOrNull run {
                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: SegmentConfigManager: preloadAndParse: no cached config on disk")
                        }
                        Unit
                    }

                val sv = jsonElement["sv"]?.jsonPrimitive?.contentOrNull ?: "0"
                val v = jsonElement["v"]?.jsonPrimitive?.contentOrNull ?: "0"

                val root = decodeFeaturesElementWithIsolation(jsonElement)
                val features = parseAllQueriesAndDropBad(root)

                parsedRoot = SegmentConfigRoot(sv, v, features)
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: SegmentConfigManager: preloadAndParse: hydrated sv=${sv} v=${v} features=${features.size}")
                }
            }
            if (hydrated == null) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: preloadAndParse: timeout after 2000ms; parsedRoot stays null")
            }
        } catch (e: Throwable) {
            // Failure of the on-disk copy is not fatal — just log.
            platformLog("MireVikSDK: Kmp: SegmentConfigManager: preloadAndParse: throwable: ${e.message}")
        } finally {
            // Always unblock downstream consumers, even on timeout/failure.
            loadDone.value = true
            if (!loadDoneDeferred.isCompleted) loadDoneDeferred.complete(Unit)
        }
    }

    /**
     * Drop any segment whose condition queries (query segments) or `qs` entries (formula segments)
     * failed to parse, so the in-memory view never contains a segment the evaluator can't handle.
     */
    private fun parseAllQueriesAndDropBad(features: Map<String, FeatureConfig>): Map<String, FeatureConfig> {
        return features.mapValues { (featureKey, feature) ->
            val cleanedSegs = feature.segs.filter { (segKey, segment) ->
                when (segment) {
                    is SegmentDefinition.Query -> {
                        val anyBad = segment.conds.any { it.parsed == null }
                        if (anyBad && Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: [SEG-PARSE] SegmentConfigManager.parseAllQueriesAndDropBad: dropping query segment '$featureKey/$segKey': one or more cond.q failed parse")
                        }
                        !anyBad
                    }
                    is SegmentDefinition.Formula -> {
                        // parsedQs throws on access when any qs entry fails to parse.
                        val anyBad = runCatching { segment.parsedQs }.isFailure
                        if (anyBad && Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: [SEG-PARSE] SegmentConfigManager.parseAllQueriesAndDropBad: dropping formula segment '$featureKey/$segKey': one or more qs entries failed parse")
                        }
                        !anyBad
                    }
                    is SegmentDefinition.Code -> true // no queries to pre-parse
                }
            }
            feature.copy(segs = cleanedSegs)
        }
    }

    /**
     * Sync with server if at least 900 seconds passed since the last download attempt.
     */
    internal suspend fun syncToServer(curTimestamp: Long) {
        val elapsed = curTimestamp - lastDownloadAt.value
        val throttled = elapsed < Constants.SEGMENT_CONFIG_SYNC_INTERVAL
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [SEG-INIT] SegmentConfigManager.syncToServer: curTimestamp=$curTimestamp sinceLast=${elapsed}s throttled=$throttled")
        }
        if (throttled) return
        lastDownloadAt.value = curTimestamp
        downloadAndSave()
    }

    private suspend fun downloadAndSave() {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [SEG-INIT] SegmentConfigManager.downloadAndSave: entry url=${getConfigUrl()}")
        }
        try {
            val jsonStr = DownloadManager.downloadJson(getConfigUrl())
            if (jsonStr == null) {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: SegmentConfigManager: downloadAndSave: download returned null (network or HTTP failure)")
                }
                return
            }

            val jsonElement: JsonObject = try {
                Json.parseToJsonElement(jsonStr).jsonObject
            } catch (e: Throwable) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: downloadAndSave: top-level parse failed: ${e.message}")
                return
            }

            val sv = jsonElement["sv"]?.jsonPrimitive?.contentOrNull ?: "0"
            val serverSvInt = sv.toIntOrNull()
            if (serverSvInt == null) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: downloadAndSave: sv unparseable: '$sv'")
                return
            }
            if (serverSvInt > 1) {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: SegmentConfigManager: downloadAndSave: sv=$serverSvInt > SUPPORTED=1; discarding download")
                }
                return
            }

            val newV = jsonElement["v"]?.jsonPrimitive?.contentOrNull ?: "0"
            val newVInt = newV.toIntOrNull() ?: 0
            val cachedRoot = parsedRoot
            if (cachedRoot != null) {
                val currentVInt = cachedRoot.v.toIntOrNull() ?: 0
                if (newVInt <= currentVInt) {
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: SegmentConfigManager: downloadAndSave: v=$newVInt <= cached=$currentVInt; no change")
                    }
                    return
                }
            }

            // Parse all condition queries and drop bad segments before the swap.
            val features = parseAllQueriesAndDropBad(decodeFeaturesElementWithIsolation(jsonElement))

            val candidateRoot = SegmentConfigRoot(sv, newV, features)

            // Persist the raw (unparsed) server blob — preloadAndParse re-parses it on next boot.
            saveToDisk(jsonElement)
            parsedRoot = candidateRoot

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: downloadAndSave: swapped sv=$sv v=$newV features=${features.size}")
            }

            // Fire eval only when the historic database is open.
            if (HistoricDatabaseManager.dbReady.value) {
                CoroutineManager.scopeIO.launch {
                    SegmentManager.runSegmentEval(EvalTrigger.SegmentConfigChanged)
                }
            } else {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: SegmentConfigManager: downloadAndSave: dbReady=false; skipping SegmentConfigChanged trigger")
                }
            }
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: SegmentConfigManager: downloadAndSave: exception: ${e.message}")
        }
    }

    private suspend fun saveToDisk(jsonElement: JsonObject) {
        try {
            CoroutineManager.fileManager.writeJson(
                FILENAME,
                jsonElement,
                JsonObject.serializer(),
            )
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: saveToDisk: done (${jsonElement.size} top-level keys)")
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: SegmentConfigManager: saveToDisk: exception: ${e.message}")
        }
    }

    /**
     * Decodes each feature separately so a malformed feature body doesn't poison its siblings.
     * Uses a tolerant decoder with `ignoreUnknownKeys = true` so additive server fields don't
     * break older clients.
     */
    private fun decodeFeaturesElementWithIsolation(rootElement: JsonObject): Map<String, FeatureConfig> {
        val featuresElement = rootElement["features"]?.jsonObject ?: return emptyMap()
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [SEG-PARSE] SegmentConfigManager.decodeFeaturesElementWithIsolation: entry featureCount=${featuresElement.size}")
        }
        val result = mutableMapOf<String, FeatureConfig>()
        for ((featureKey, featureElement) in featuresElement) {
            runCatching {
                tolerantJson.decodeFromJsonElement(FeatureConfig.serializer(), featureElement)
            }.onFailure { e ->
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: SegmentConfigManager: decodeFeatures: skipping malformed feature '${featureKey}': ${e.message}")
                }
            }.onSuccess { feature ->
                result[featureKey] = filterValidSegments(featureKey, feature)
            }
        }
        return result
    }

    // region Load-time segment validation

    /**
     * A segment is "valid" iff every piece of text it carries can be fully resolved to literal
     * values before the formula compiler sees it. Any leftover template marker — a `$qN` that
     * has no query, or a `$p.key` that has no param — means the segment can't produce a
     * meaningful result, so it is dropped entirely.
     */
    private fun filterValidSegments(featureKey: String, feature: FeatureConfig): FeatureConfig {
        val before = feature.segs.size
        val validSegs = feature.segs.filter { (segKey, seg) ->
            when (seg) {
                is SegmentDefinition.Formula -> isValidFormulaSegment(featureKey, segKey, seg)
                is SegmentDefinition.Code -> isValidCodeSegment(featureKey, segKey, seg)
                // Query segments don't participate in template substitution; their validity is
                // handled by [parseAllQueriesAndDropBad].
                is SegmentDefinition.Query -> true
            }
        }
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [SEG-PARSE] SegmentConfigManager.filterValidSegments: feature=$featureKey before=$before after=${validSegs.size}")
        }
        return feature.copy(segs = validSegs)
    }

    private fun isValidFormulaSegment(
        featureKey: String,
        segKey: String,
        seg: SegmentDefinition.Formula,
    ): Boolean {
        val p = seg.p ?: emptyMap()
        val unresolvedQ = unresolvedQueryRefs(seg.f, seg.qs)
        if (unresolvedQ.isNotEmpty()) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: filterValidSegments: dropping formula segment '$featureKey/$segKey': unresolved \$qN refs in f: $unresolvedQ")
            }
            return false
        }
        val unresolvedF = ParamSubstitutor.unresolvedParamRefs(seg.f, p)
        if (unresolvedF.isNotEmpty()) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: filterValidSegments: dropping formula segment '$featureKey/$segKey': unresolved \$p.key refs in f: $unresolvedF")
            }
            return false
        }
        seg.cond?.let { cond ->
            val unresolvedCond = ParamSubstitutor.unresolvedParamRefs(cond, p)
            if (unresolvedCond.isNotEmpty()) {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: SegmentConfigManager: filterValidSegments: dropping formula segment '$featureKey/$segKey': unresolved \$p.key refs in cond: $unresolvedCond")
                }
                return false
            }
        }
        val nonNumericValues = nonNumericParamValues(p)
        if (nonNumericValues.isNotEmpty()) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: filterValidSegments: dropping formula segment '$featureKey/$segKey': non-numeric param values: $nonNumericValues")
            }
            return false
        }

        // Probe-compile f with all placeholders already substituted. Catches any
        // syntactically broken formula (e.g. unbalanced parens, stray operators) at load
        // time so the runtime never sees it.
        val probeF = ParamSubstitutor.applyParamSubstitution(seg.f, p)
        if (FormulaEvaluator.compile(probeF, emptyMap()) == null) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: filterValidSegments: dropping formula segment '$featureKey/$segKey': malformed f='${seg.f}'")
            }
            return false
        }
        return true
    }

    private fun isValidCodeSegment(
        featureKey: String,
        segKey: String,
        seg: SegmentDefinition.Code,
    ): Boolean {
        val p = seg.p ?: emptyMap()
        seg.cond?.let { cond ->
            val unresolvedCond = ParamSubstitutor.unresolvedParamRefs(cond, p)
            if (unresolvedCond.isNotEmpty()) {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: SegmentConfigManager: filterValidSegments: dropping code segment '$featureKey/$segKey': unresolved \$p.key refs in cond: $unresolvedCond")
                }
                return false
            }
        }
        val nonNumericValues = nonNumericParamValues(p)
        if (nonNumericValues.isNotEmpty()) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: SegmentConfigManager: filterValidSegments: dropping code segment '$featureKey/$segKey': non-numeric param values: $nonNumericValues")
            }
            return false
        }
        return true
    }

    /**
     * Scan [text] for `$qN` refs that aren't in [qs]. Returns the unresolved refs without the
     * leading `$` (e.g. `["q1", "q3"]`).
     */
    private fun unresolvedQueryRefs(text: String, qs: Map<String, String>): Set<String> {
        if (text.isEmpty()) return emptySet()
        val out = mutableSetOf<String>()
        var i = 0
        while (i < text.length) {
            if (text[i] == '$' && i + 1 < text.length && text[i + 1] == 'q') {
                val start = i + 1
                var end = i + 2
                if (end < text.length && text[end] in '1'..'9') {
                    end++
                    while (end < text.length && text[end].isDigit()) end++
                    val refWithSign = text.substring(start, end) // e.g. "q1"
                    if (refWithSign !in qs) out += refWithSign
                    i = end
                    continue
                }
            }
            i++
        }
        return out
    }

    /**
     * Returns the keys of [params] whose values are not plain numeric literals
     * (digits with an optional fractional part). Empty result = all numeric.
     */
    private fun nonNumericParamValues(params: Map<String, String>): Set<String> {
        if (params.isEmpty()) return emptySet()
        val nonNumeric = mutableMapOf<String, String>()
        for ((key, value) in params) {
            if (!NUMERIC_LITERAL_REGEX.matches(value)) nonNumeric[key] = value
        }
        return nonNumeric.keys
    }

    private val NUMERIC_LITERAL_REGEX = Regex("""[0-9]+(\.[0-9]+)?""")

    // endregion

    private fun getConfigUrl(): String {
        val newUrl = "https://www.config-server.example/misc_web_server/segments/%env%/%cli%/%name%/%gid%/config.json"
            .replace("%env%", Constants.getEnvName())
            .replace("%cli%", CoroutineManager.platform.client.toString())
            .replace("%name%", Constants.getCompanyName())
            .replace("%gid%", Constants.getGameId().toString())
        return newUrl
    }
}
