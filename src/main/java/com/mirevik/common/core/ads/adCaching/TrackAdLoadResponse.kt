/*
 * Records each interstitial or rewarded load result in AdCachingCore counters, keyed by load
 * bucket and requested floor. Successful loads also record the loaded CPM. Other ad types are
 * ignored, and exceptions are logged, not thrown.
 */
package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.supplemental.platformLog

internal fun trackAdLoadResponse(
    adType: String,
    isLoaded: Boolean,
    loadBucket: Int,
    requestedFloor: Double,
    loadedCpm: Double
) {
    try {
        if (adType == "interstitial") {
            if (isLoaded) {
                AdCachingCore.incItAdTypeLoads(
                    loadBucket = loadBucket,
                    requestedFloor = requestedFloor,
                    loadedCpm = loadedCpm
                )
                // Interstitial request data is updated for each result, successful or failed.
                // Rewarded loads have no such call.
                AdCachingCore.updateItAdTypeRequestDataOnLoadBucket(loadBucket)
            } else {
                // On failure the request data is updated before the fail counter.
                AdCachingCore.updateItAdTypeRequestDataOnLoadBucket(loadBucket)
                AdCachingCore.incItAdTypeLoadFails(loadBucket, requestedFloor)
            }
        } else if (adType == "rewarded_video") {
            if (isLoaded) {
                AdCachingCore.incRvAdTypeLoads(
                    loadBucket = loadBucket,
                    requestedFloor = requestedFloor,
                    loadedCpm = loadedCpm
                )
            } else {
                AdCachingCore.incRvAdTypeLoadFails(loadBucket, requestedFloor)
            }
        }
    } catch (e: Exception) {
        platformLog("MireVikSDK: Kmp: AdCachingCore: onAdLoadResponse: tracking exception: $e")
    }
}
