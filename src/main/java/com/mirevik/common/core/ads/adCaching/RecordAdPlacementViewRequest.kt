package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.supplemental.platformLog

/**
 * Counts a view request for the interstitial or rewarded-video placement.
 * Other placements are ignored; failures are logged and swallowed.
 */
internal fun recordAdPlacementViewRequest(adPlacement: String) {
    try {
        // Matching is exact and case-sensitive; any other string, empty included, counts nothing.
        if (adPlacement == "interstitial") {
            AdCachingCore.incItAdPlacementViewRequests()
        } else if (adPlacement == "rewarded_video") {
            AdCachingCore.incRvAdPlacementViewRequests()
        }
    } catch (e: Exception) {
        // Swallowed so callers never see a counting failure.
        platformLog("MireVikSDK: Kmp: AdCachingCore: onAdViewRequest: exception: " + e)
    }
}
