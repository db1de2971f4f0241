/*
 * Keeps a single daily request counter for BannerAdType, which loadData and saveData mirror to
 * PrefManager. updateDailyInfo reloads it on a background coroutine and sets it to zero when
 * newDay is true. The zero reaches storage only once saveData runs.
 */
package com.mirevik.common.core.ads.model.adType

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.launch

internal object BannerAdType
{
    // ========================================================================
    // App Store
    // ========================================================================
    @Volatile
    internal var requestNumOfDay: Int = 0


    // ========================================================================
    // App Store Data
    // ========================================================================
    internal fun loadData()
    {
        requestNumOfDay = PrefManager.ads_bannerAdType_RequestNumOfDay

        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: BannerAdType: loadData: requestNumOfDay: $requestNumOfDay")
        }
    }

    internal fun saveData()
    {
        PrefManager.ads_bannerAdType_RequestNumOfDay = requestNumOfDay

        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: BannerAdType: saveData: requestNumOfDay: $requestNumOfDay")
        }
    }

    internal fun updateDailyInfo(newDay: Boolean)
    {
        // This is launched on CoroutineManager.scopeFeatures, so the caller does not wait for the
        // reload or the reset.
        CoroutineManager.scopeFeatures.launch()
        {
            loadData()
            if (newDay)
            {
                // The reset happens after the reload so the stored value cannot overwrite it.
                requestNumOfDay = 0
            }
        }
    }
}
