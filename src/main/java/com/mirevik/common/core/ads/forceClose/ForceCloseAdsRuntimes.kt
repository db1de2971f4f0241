/*
 * Reads a JSON runtime config for force-closing ads, picks the payer or non-payer value of each
 * field, and keeps the results in object state that the eligibility and tracking checks read.
 * loadRuntimes must succeed first; until then minCohort and trackingFraction stay 0 and the maps
 * stay empty.
 */
package com.mirevik.common.core.ads.forceClose

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import com.mirevik.common.supplemental.user.User
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ForceCloseAdsRuntimes {
    private var minCohort = 0
    /**
     * loadRuntimes only puts entries here and never clears them, so keys from an earlier load
     * remain unless overwritten.
     */
    internal var forceCloseTimes: MutableMap<String, Int> = mutableMapOf()
    internal var optedOutNetworks: MutableMap<String, String> = mutableMapOf()
    internal var optedInNetworks: MutableMap<String, String> = mutableMapOf()
    private var trackingFraction = 0

    // Fields hold "_"-separated values; index 0 is for payers, 1 for non-payers. Blank parts count as missing.
    private fun splitField(obj: JsonObject, key: String, index: Int): String? =
        (obj[key]?.jsonPrimitive?.contentOrNull ?: "").split("_").getOrNull(index)?.takeIf { it.isNotBlank() }

    /**
     * State is written as each field parses, so a failure at a later field, such as a non-numeric
     * track_fraction, returns false after minCohort and the maps were already updated.
     */
    internal fun loadRuntimes(expVariant: Int): Boolean {
        val runtimeName = when (expVariant) {
            2 -> "force_close_ads_var2"
            3 -> "force_close_ads_var3"
            else -> "force_close_ads_var1"
        }
        val data = RuntimeManager.getRuntimeData(runtimeName)
        if (data == "") return false
        val obj = runCatching { Json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return false
        return try {
            val idx = if (User.isPayer) 0 else 1
            // For example "mc": "3_7" gives 3 for a payer and 7 for a non-payer; "mc": "3" leaves
            // non-payers with no value, so the load fails.
            val mc = splitField(obj, "mc", idx) ?: return false
            val fct = splitField(obj, "fct", idx) ?: return false
            val oonet = splitField(obj, "oonet", idx) ?: return false
            val trackFraction = splitField(obj, "track_fraction", idx) ?: return false
            minCohort = mc.toIntOrNull() ?: return false
            // Value i goes to placement i; with two placements, "10@20@30" stores 10 and 20 and
            // drops 30.
            Util.parseStringToIntList(fct, "@").forEachIndexed { i, v ->
                if (i < ForceCloseAdsCore.adPlacementsByIndex.size) forceCloseTimes[ForceCloseAdsCore.adPlacementsByIndex[i]] = v
            }
            Util.parseStringToStringList(oonet, "@").forEachIndexed { i, v ->
                if (i < ForceCloseAdsCore.adPlacementsByIndex.size) optedOutNetworks[ForceCloseAdsCore.adPlacementsByIndex[i]] = v
            }
            // Unlike the other fields, oinet may be absent or blank without failing the load.
            val oinet = splitField(obj, "oinet", idx) ?: ""
            if (oinet.isNotEmpty()) {
                Util.parseStringToStringList(oinet, "@").forEachIndexed { i, v ->
                    if (i < ForceCloseAdsCore.adPlacementsByIndex.size) optedInNetworks[ForceCloseAdsCore.adPlacementsByIndex[i]] = v
                }
            }
            trackingFraction = trackFraction.toIntOrNull() ?: return false
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ForceCloseAdsRuntimes: loadRuntimes: minCohort: $minCohort")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ForceCloseAdsRuntimes: loadRuntimes: forceCloseTimes: $forceCloseTimes")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ForceCloseAdsRuntimes: loadRuntimes: optedOutNetworks: $optedOutNetworks")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ForceCloseAdsRuntimes: loadRuntimes: optedInNetworks: $optedInNetworks")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ForceCloseAdsRuntimes: loadRuntimes: trackingFraction: $trackingFraction")
            true
        } catch (e: Exception) {
            // Logged even when shouldLog is off.
            platformLog("MireVikSDK: Kmp: ForceCloseAdsRuntimes: loadRuntimes: exception: $e")
            false
        }
    }

    internal fun isUserCohortEligible(): Boolean {
        // A negative minCohort always fails; with minCohort 3, day 2 fails and day 3 passes.
        return minCohort >= 0 && User.calendarDay >= minCohort
    }

    internal fun shouldFireTracking(): Boolean {
        // With trackingFraction 20, a user value of 20 fires and 21 does not.
        return User.trackingFraction <= trackingFraction
    }
}
