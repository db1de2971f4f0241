/*
 * Holds ad caching tuning values as mutable fields with built-in defaults, and can replace them
 * from runtime JSON chosen by the user's payer status and an experiment variant. loadRuntimes
 * tries three keys in order and applies the first set whose eligible_variants lists the requested
 * variant. It assigns scalar fields first and per-bucket lists only after a length check.
 * shouldFireTracking compares the user's value against trackingFraction, so its answer depends on
 * whether a load has succeeded.
 */
package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.optString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import com.mirevik.common.supplemental.user.User

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Single shared object, so a successful load changes the values seen by every caller in the
 * process.
 */
object AdCachingRuntime {

    internal var itAdTypeInItPlacementMinCohort: Int = 1
    internal var rvAdTypeInItPlacementSwitch: Int = 0
    internal var rvAdTypeInItPlacementMinCohort: Int = 3
    internal var rvAdTypeInItPlacementMaxAvgRvPlacementImps: Double = 2.0
    internal var rvAdTypeInItPlacementMinRvPlacementImpsInSession: Int = 3
    internal var rvAdTypeInItPlacementMaxRvItRatio: Double = 0.1
    internal var rvAdTypeInItPlacementCpmMultiplier: Double = 0.8
    internal var exponentialDecayFactor: Double = 2.0
    /**
     * Per-bucket lists are indexed by bucket. All defaults have five entries, and loadRuntimes
     * only installs replacement lists whose lengths all match.
     */
    internal var reloadCapPerBucket: List<Int> = listOf(2, 3, 2, 3, 2)
    /**
     * Each entry holds two values joined by '&' and is stored as a string, without being split
     * here.
     */
    internal var floorMultipliersPerBucket: List<String> = listOf("0.9&0.9", "0.9&0.9", "0.9&0.9", "0.9&0.9", "0.9&0.9")
    internal var timeToLoadPerBucket: List<String> = listOf("2&64", "2&64", "2&64", "2&64", "2&64")
    internal var floorAdjDecPerBucket: List<Double> = listOf(0.8, 0.8, 0.8, 0.8, 0.8)
    internal var floorAdjIncPerBucket: List<Double> = listOf(1.05, 1.05, 1.05, 1.05, 1.05)
    internal var fillRateMinPerBucket: List<Double> = listOf(0.05, 0.1, 0.15, 0.2, 0.25)
    internal var fillRateMaxPerBucket: List<Double> = listOf(0.4, 0.5, 0.6, 0.7, 0.8)
    internal var numAdsDestroyPerBucket: List<Int> = listOf(0, 0, 0, 1, 2)
    internal var itAdTypeDestroyMultiplier: Double = 1.0
    internal var rvAdTypeDestroyMultiplier: Double = 1.0
    internal var minItAdTypePostDestroyFlag: Int = 0
    internal var minRvAdTypePostDestroyFlag: Int = 0
    /**
     * Not read from JSON: loadRuntimes sets it to the bucket count minus one after a successful
     * load, and it stays 0 until then.
     */
    internal var maxLoadedAdsAllowedForItAdPlacement: Int = 0
    internal var destroyLogicTrigger: Int = 0
    internal var destroyLogicOnLoadMinAdsLoaded: Int = 3

    internal var trackingFraction : Int = 0

    /**
     * True when the user's fraction is at or below the configured one. For example, a user value
     * of 5 with trackingFraction 10 fires, while the default of 0 fires only for user values of 0
     * or less.
     */
    internal fun shouldFireTracking(): Boolean {
        return User.trackingFraction <= trackingFraction
    }

    /**
     * @param expVariant  Experiment variant matched against the runtime JSON's eligible_variants field.
     */
    internal fun loadRuntimes(expVariant: Int): Boolean {
        try {
            // Payer status is read at call time and picks the "p" or "np" key set.
            val userType = if (User.isPayer) "p" else "np"
            val keys = listOf("ad_caching_set1_$userType", "ad_caching_set2_$userType", "ad_caching_set3_$userType")

            // The first key that passes every check wins, and later keys are not read.
            for (key in keys) {
                val raw = RuntimeManager.getRuntimeData(key)
                if (!raw.isValidString()) continue

                // Unparsable or non-object JSON moves on to the next key instead of failing the
                // load.
                val obj = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: continue
                // A missing field becomes "-1", which the next check rejects, so a set without
                // eligible_variants is never applied.
                val variantsStr = obj["eligible_variants"]?.jsonPrimitive?.contentOrNull ?: "-1"
                val variants = Util.parseStringToIntList(variantsStr, "_")

                // "1_2" matches expVariant 2, but "-1_2" is skipped even though it lists 2,
                // because any -1 disqualifies the set.
                if (variants.contains(-1) || !variants.contains(expVariant)) continue

                // --- Scalar fields ---
                itAdTypeInItPlacementMinCohort      = obj.optString("it_mc",       "1").trim().toIntOrNull()     ?: 1
                // Every scalar falls back to the same default twice: once when the key is absent,
                // and again when the trimmed text does not parse as a number.
                rvAdTypeInItPlacementSwitch         = obj.optString("rv_in_it_switch", "0").trim().toIntOrNull() ?: 0
                rvAdTypeInItPlacementMinCohort      = obj.optString("rv_in_it_mc", "3").trim().toIntOrNull()     ?: 3
                rvAdTypeInItPlacementMaxAvgRvPlacementImps   = obj.optString("rv_imps",    "2").trim().toDoubleOrNull() ?: 2.0
                rvAdTypeInItPlacementMinRvPlacementImpsInSession      = obj.optString("rv_sess_imp",     "3").trim().toIntOrNull() ?: 3
                rvAdTypeInItPlacementMaxRvItRatio = obj.optString("rv_it_ratio", "0.1").trim().toDoubleOrNull() ?: 0.1
                rvAdTypeInItPlacementCpmMultiplier  = obj.optString("rv_mult", "0.8").trim().toDoubleOrNull()       ?: 0.8
                exponentialDecayFactor              = obj.optString("expo_decay_new",     "2").trim().toDoubleOrNull() ?: 2.0

                // --- Per-bucket lists ---
                val reloadCap      = Util.parseStringToIntList(obj.optString("reload_cap_n",      "2_3_2_3_2"), "_")
                // Lists are split on "_". Each default string matches the field's initial list.
                val floorMults   = Util.parseStringToStringList(obj.optString("floor_mult_n",        "0.9&0.9_0.9&0.9_0.9&0.9_0.9&0.9_0.9&0.9"), "_")
                val timeToLoad    = Util.parseStringToStringList(obj.optString("time_to_load_n",      "2&64_2&64_2&64_2&64_2&64"), "_")
                val floorAdjDec    = Util.parseStringToDoubleList(obj.optString("floor_adj_dec_n", "0.8_0.8_0.8_0.8_0.8"), "_")
                val floorAdjInc    = Util.parseStringToDoubleList(obj.optString("floor_adj_inc_n", "1.05_1.05_1.05_1.05_1.05"), "_")
                val fillRateMin   = Util.parseStringToDoubleList(obj.optString("fill_rate_min_n",   "0.05_0.1_0.15_0.2_0.25"), "_")
                val fillRateMax   = Util.parseStringToDoubleList(obj.optString("fill_rate_max_n",   "0.4_0.5_0.6_0.7_0.8"), "_")
                val numAdsDestroy   = Util.parseStringToIntList(obj.optString("ad_destroy_n",   "0_0_0_1_2"), "_")

                // --- Destroy execution + cohorting scalars ---
                itAdTypeDestroyMultiplier   = obj.optString("it_dest_mult", "1.0").trim().toDoubleOrNull() ?: 1.0
                rvAdTypeDestroyMultiplier   = obj.optString("rv_dest_mult", "1.0").trim().toDoubleOrNull() ?: 1.0
                minItAdTypePostDestroyFlag  = obj.optString("it_min_ad", "0").trim().toIntOrNull()   ?: 0
                minRvAdTypePostDestroyFlag  = obj.optString("rv_min_ad", "0").trim().toIntOrNull()   ?: 0
                destroyLogicTrigger         = obj.optString("destroy_trigger", "0").trim().toIntOrNull()     ?: 0
                destroyLogicOnLoadMinAdsLoaded = obj.optString("destroy_loaded_ads", "3").trim().toIntOrNull() ?: 3
                // This value feeds shouldFireTracking.
                trackingFraction            = obj.optString("track_fraction", "0").trim().toIntOrNull()     ?: 0

                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingRuntime: loadRuntimes: matched key=$key for expVariant=$expVariant")

                val size = reloadCap.size
                // Every per-bucket list must have as many entries as reloadCapPerBucket. The
                // scalar fields are assigned before this check, but the per-bucket lists are only
                // assigned after it, so a false result here keeps the previous lists in place.
                if (floorMults.size != size || timeToLoad.size != size || floorAdjDec.size != size || floorAdjInc.size != size || fillRateMin.size != size || fillRateMax.size != size || numAdsDestroy.size != size) {
                    platformLog("MireVikSDK: Kmp: AdCachingRuntime: loadRuntimes: per-bucket list size mismatch")
                    // Returns at once rather than trying the next key, so a mismatch in the first
                    // eligible set ends the load even if a later set is well formed.
                    return false
                }

                reloadCapPerBucket = reloadCap
                floorMultipliersPerBucket = floorMults
                timeToLoadPerBucket = timeToLoad
                floorAdjDecPerBucket = floorAdjDec
                floorAdjIncPerBucket = floorAdjInc
                fillRateMinPerBucket = fillRateMin
                fillRateMaxPerBucket = fillRateMax
                numAdsDestroyPerBucket = numAdsDestroy

                // With the default five buckets this gives 4; a zero-length set would give -1.
                maxLoadedAdsAllowedForItAdPlacement = size - 1

                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingRuntime: loadRuntimes: maxLoadedAdsAllowedForItAdPlacement=$maxLoadedAdsAllowedForItAdPlacement")
                return true
            }
            // No eligible set was found, so every field keeps its previous value.
            return false
        } catch (e: Exception) {
            // Scalars assigned before the exception keep their new values, while the per-bucket
            // lists stay unchanged unless the exception came after they were set.
            platformLog("MireVikSDK: Kmp: AdCachingRuntime: loadRuntimes: exception: $e")
            return false
        }
    }
}
