/*
 * Keeps placement settings handed in through setPlacementData, plus daily request and watch
 * counters for RvAdPlacement. loadData and saveData copy the two counters to and from PrefManager.
 * lastAdCpm and the placement map are never persisted. updateDailyInfo reloads the stored counters
 * on a background coroutine and zeroes them when newDay is true. The zeros reach storage only once
 * saveData runs.
 */
package com.mirevik.common.core.ads.model.adPlacement

import com.mirevik.common.core.ads.model.PlacementData
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.launch

internal object RvAdPlacement
{
    // ========================================================================
    // Online Setting
    // ========================================================================
    @Volatile
    private var placementData: Map<String, PlacementData> = emptyMap()


    // ========================================================================
    // App Store
    // ========================================================================
    @Volatile
    internal var requestNumOfDay: Int = 0

    @Volatile
    internal var numAdsWatched: Int = 0


    // ========================================================================
    // No Store
    // ========================================================================
    @Volatile
    internal var lastAdCpm: Double = 0.0


    // ========================================================================
    // App Store Data
    // ========================================================================
    internal fun loadData()
    {
        requestNumOfDay = PrefManager.ads_rvAdPlacement_RequestNumOfDay
        numAdsWatched = PrefManager.ads_rvAdPlacement_NumAdsWatched

        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: RvAdPlacement: loadData: requestNumOfDay: $requestNumOfDay")
        }
        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: RvAdPlacement: loadData: numAdsWatched: $numAdsWatched")
        }
    }

    internal fun saveData()
    {
        PrefManager.ads_rvAdPlacement_RequestNumOfDay = requestNumOfDay
        PrefManager.ads_rvAdPlacement_NumAdsWatched = numAdsWatched

        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: RvAdPlacement: saveData: requestNumOfDay: $requestNumOfDay")
        }
        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: RvAdPlacement: saveData: numAdsWatched: $numAdsWatched")
        }
    }

    internal fun updateDailyInfo(newDay: Boolean)
    {
        // This runs asynchronously, so the method returns before the reload or reset happens, and
        // the counters keep their old values until the coroutine runs.
        CoroutineManager.scopeFeatures.launch()
        {
            // Reloading first means a day that is not new continues from the stored counts rather
            // than from whatever is in memory.
            loadData()
            if (newDay)
            {
                // The reset comes after the reload so the stored values do not overwrite it.
                requestNumOfDay = 0
                numAdsWatched = 0
            }
        }
    }


    // ========================================================================
    // Online Setting
    // ========================================================================
    internal fun setPlacementData(adTypeData: Map<String, PlacementData>)
    {
        // toMap takes a copy, so later changes to the caller's map do not reach the stored
        // settings.
        placementData = adTypeData.toMap()

        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: RvAdPlacement: setPlacementData: $placementData")
        }
    }

    internal fun getPlacementData(adType: String): PlacementData
    {
        // Reading the volatile field once keeps containsKey and the lookup on the same map, even
        // if setPlacementData swaps it in between.
        val data = placementData
        if (data.containsKey(key = adType))
        {
            if (data[adType] != null)
            {
                return data[adType]!!
            }
        }

        // Unknown ad types get a default PlacementData instead of null.
        return PlacementData()
    }
}
