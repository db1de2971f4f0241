/*
 * Counts each interstitial or rewarded view by the placement it was shown in. It then adds the
 * view, with its load bucket and CPM, to that type's total. A placement other than the two named
 * skips the placement counter but still reaches the total.
 */
package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.supplemental.platformLog

internal fun trackAdView(adType: String, adPlacement: String, loadBucket: Int, viewedCpm: Double) {
    try {
        if (adType == "interstitial") {
            if (adPlacement == "interstitial") {
                AdCachingCore.incItAdTypeViewsInItAdPlacement()
            } else if (adPlacement == "rewarded_video") {
                AdCachingCore.incItAdTypeViewsInRvAdPlacement()
            }
            AdCachingCore.incItAdTypeViewsTotal(
                loadBucket,
                viewedCpm,
            )
        } else if (adType == "rewarded_video") {
            // Rewarded views shown in the interstitial placement get their own counter, separate
            // from the rewarded placement's.
            if (adPlacement == "interstitial") {
                AdCachingCore.incRvAdTypeViewsInItAdPlacement()
            } else if (adPlacement == "rewarded_video") {
                AdCachingCore.incRvAdTypeViewsInRvAdPlacement()
            }
            AdCachingCore.incRvAdTypeViewsTotal(
                loadBucket,
                viewedCpm,
            )
        }
    } catch (e: Exception) {
        platformLog("MireVikSDK: Kmp: AdCachingCore: onAdView: exception: $e")
    }
}
