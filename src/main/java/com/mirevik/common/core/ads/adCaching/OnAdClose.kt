/*
 * When ads close, runs the interstitial-placement destroy check if AdCachingCore's post-close
 * condition holds and logs any exception.
 */
package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.supplemental.platformLog

internal fun onAdClose() {
    try {
        if (AdCachingCore.shouldTriggerDestroyLogicPostAdClose()) {
            AdCachingCore.checkAndDestroyAdsForItAdPlacement()
        }
    } catch (e: Exception) {
        platformLog("MireVikSDK: Kmp: AdCachingCore: onAdClose: exception: $e")
    }
}
