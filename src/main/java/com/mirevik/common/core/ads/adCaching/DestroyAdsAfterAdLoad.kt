/*
 * After a successful interstitial or rewarded load, asks AdCachingCore whether post-load destroy
 * logic should fire for that type. If so, it runs the interstitial-placement destroy check. Failed
 * loads and other types do nothing.
 */
package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.supplemental.platformLog

internal fun destroyAdsAfterAdLoad(adType: String, isLoaded: Boolean) {
    try {
        if (adType == "interstitial") {
            if (isLoaded &&
                AdCachingCore.shouldTriggerDestroyLogicPostAdLoad(adType)
            ) {
                AdCachingCore.checkAndDestroyAdsForItAdPlacement()
            }
        } else if (adType == "rewarded_video") {
            if (isLoaded &&
                AdCachingCore.shouldTriggerDestroyLogicPostAdLoad(adType)
            ) {
                // Rewarded loads also run the interstitial-placement destroy check.
                AdCachingCore.checkAndDestroyAdsForItAdPlacement()
            }
        }
    } catch (e: Exception) {
        platformLog("MireVikSDK: Kmp: AdCachingCore: onAdLoadResponse: destroy exception: $e")
    }
}
