package com.mirevik.common.core.segment

import com.mirevik.common.core.historic.QueryExecutor
import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.experiment.ExperimentManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import com.mirevik.common.supplemental.track.TrackConstants
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Segment engine runtime.
 *
 *   - [runSegmentEval] evaluates the segments of [SegmentConfigManager.current] whose `ev` matches
 *     the trigger (every segment on [EvalTrigger.SegmentConfigChanged]) against the historic
 *     database, and records each result in the matched set.
 *   - Each feature then gets the bind of its chosen variant with the best `pri` among the enabled
 *     binds whose segment matched; that bind's config is merged over the feature's runtime base.
 *   - The results are served by [getConfig] and [mergedConfigForGameSync] and written to
 *     last_merged_configs.json.
 *
 * State is held in immutable values that are replaced whole, so synchronous readers on other
 * threads always see a consistent snapshot. Evaluations run one at a time.
 */
object SegmentManager {
    private val evalMutex = Mutex()

    @Volatile
    private var matchedSet = MatchedSetRoot()

    /** The assignment of each feature for its chosen variant, from the last evaluation. */
    @Volatile
    internal var featureConfigs: Map<String, AssignmentResult> = emptyMap()
        private set

    /**
     * Runs [runSegmentEvalBody] capped at [Constants.SEGMENT_EVAL_COLD_OPEN_TIMEOUT_MS]; a timeout
     * is tracked as segments/segment_eval/timeout.
     */
    suspend fun runSegmentEval(trigger: EvalTrigger) {
        val completed = withTimeoutOrNull(Constants.SEGMENT_EVAL_COLD_OPEN_TIMEOUT_MS) {
            runSegmentEvalCompletedNormally(trigger)
        }
        if (completed == null) {
            platformLog("MireVikSDK: Kmp: SegmentManager: runSegmentEval: timeout after ${Constants.SEGMENT_EVAL_COLD_OPEN_TIMEOUT_MS}ms trigger=$trigger")
            TrackController.updateInPendingTracking(
                TrackerShared().apply {
                    parent = TrackConstants.TRACK_SEGMENTS_PARENT
                    s1 = TrackConstants.TRACK_SEGMENT_EVAL_S1
                    s2 = TrackConstants.TRACK_SEGMENT_EVAL_TIMEOUT_S2
                }.getString()
            )
        }
    }

    internal suspend fun runSegmentEvalBody(trigger: EvalTrigger) = evalMutex.withLock {
        val root = SegmentConfigManager.current ?: run {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: SegmentManager: runSegmentEvalBody: no segment config; trigger=$trigger")
            return@withLock
        }
        val ev = when (trigger) {
            EvalTrigger.DayChange -> SegmentConstants.EV_DAILY
            EvalTrigger.ColdOpen -> SegmentConstants.EV_COLD_START
            EvalTrigger.NewSession -> SegmentConstants.EV_NEW_SESSION
            else -> null
        }
        val all = trigger == EvalTrigger.SegmentConfigChanged
        var matched = matchedSet
        for ((feature, fc) in root.features) {
            for ((segName, seg) in fc.segs) {
                if (!all && seg.ev != ev) continue
                val m = evaluate(seg)
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: SegmentManager: runSegmentEvalBody: $feature/$segName matched=$m trigger=$trigger")
                matched = matched.updateSegment(feature, segName, if (m) 1 else 0, seg.v.toIntOrNull() ?: 0, SessionManager.dauDay)
            }
        }
        matchedSet = matched
        mergeAndWrite(root)
    }

    /** Re-merges every feature's config over its current runtime base. */
    suspend fun refreshRuntimeBases() = evalMutex.withLock {
        SegmentConfigManager.current?.let { mergeAndWrite(it) }
    }

    fun getConfig(feature: String): Map<String, String>? = featureConfigs[feature]?.mergedConfig

    /** Null when no matched segment binds a config for [variant] of [feature]. */
    fun mergedConfigForGameSync(feature: String, variant: Int?): Map<String, String>? {
        val fc = SegmentConfigManager.current?.features?.get(feature) ?: return null
        return assign(feature, fc, variant ?: return null).mergedConfig
    }

    private suspend fun mergeAndWrite(root: SegmentConfigRoot) {
        val results = root.features.mapValues { (feature, fc) ->
            val variant = runCatching { ExperimentManager.getChosenVariant(feature) }.getOrDefault(0)
            assign(feature, fc, variant)
        }
        featureConfigs = results
        writeLastMergedConfigs(
            LastMergedConfigsRoot(root.sv, root.v, results.mapNotNull { (k, r) -> r.mergedConfig?.let { k to it } }.toMap())
        )
    }

    private fun assign(feature: String, fc: FeatureConfig, variant: Int): AssignmentResult {
        val segs = matchedSet.features[feature]?.segs ?: emptyMap()
        val bind = fc.variants[variant.toString()]?.binds.orEmpty()
            .filter { it.enabled && segs[it.seg]?.matched == true && it.cfg in fc.configs }
            .mapNotNull { b -> b.pri.toIntOrNull()?.let { it to b } }
            .sortedWith(PickBindForVariantComparator())
            .firstOrNull()?.second
            ?: return AssignmentResult(variant, null, null, null)
        val cfg = fc.configs.getValue(bind.cfg)
        return AssignmentResult(variant, bind.seg, cfg, runtimeBase(feature, variant) + cfg)
    }

    /** The runtime data under `<feature>_var<variant>`, else under `<feature>`, as a flat map. */
    private fun runtimeBase(feature: String, variant: Int): Map<String, String> {
        val json = runCatching {
            val raw = RuntimeManager.getRuntimeData(feature + "_var$variant").ifEmpty { RuntimeManager.getRuntimeData(feature) }
            Json.parseToJsonElement(raw).jsonObject
        }.getOrNull() ?: return emptyMap()
        return json.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() }
    }

    /** Code segments have no evaluator and never match. */
    private suspend fun evaluate(seg: SegmentDefinition): Boolean = try {
        when (seg) {
            is SegmentDefinition.Query -> seg.conds.all { c ->
                val q = c.parsed
                q != null && QueryExecutor.applyCondition(QueryExecutor.executeRawSql(q), q.condition) != null
            }
            is SegmentDefinition.Formula -> {
                val qValues = seg.parsedQs.mapNotNull { (k, q) -> QueryExecutor.executeRawSql(q)?.let { k to it } }.toMap()
                QueryExecutor.applyCondition(FormulaEvaluator.evaluate(seg.compiled, qValues), seg.resolvedCond) != null
            }
            is SegmentDefinition.Code -> false
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        platformLog("MireVikSDK: Kmp: SegmentManager: evaluate: exception: $e")
        false
    }
}
