/*
 * Extension on SdkAdUnit that handles an outgoing ad request. It records the request on the unit
 * through setDataOnAdRequest and inserts a new historic ads row. Banner units return after that.
 * For other units a sampled ad_funnel record is built with the request id, the per-bucket request
 * number, floor multipliers, timing gaps and a snapshot of the interstitial and rewarded units,
 * then queued in TrackController. Finally AdCachingCore is told about the request's bucket and
 * floor. Exceptions are caught and only logged.
 */
package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.core.ads.model.SdkAdUnit
import com.mirevik.common.core.ads.model.SdkAdUnitRequestData
import com.mirevik.common.core.ads.model.adType.ItAdType
import com.mirevik.common.core.ads.model.adType.RvAdType
import com.mirevik.common.core.historic.HistoricAdsWriter
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.TrackingFractions
import com.mirevik.common.supplemental.track.model.TrackerShared
import kotlin.math.max

/**
 * Handles an ad unit request: stores the request data on the ad unit and in the historic ads.
 * For all adTypes except banner the funnel tracking is fired and the caching core is informed.
 */
internal fun SdkAdUnit.adsOnAdRequest(requestData: SdkAdUnitRequestData) {
    // A single try around all steps: any throw ends the handler silently, apart from the log line.
    try {
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdRequest: call received: $adUnitName $requestData")
        val curTime = CoroutineManager.platform.curTimestamp
        // Applied before the historic insert and tracking so both see the new request. Unlike the
        // load handler, retryCount is read afterwards, inside the tracking block.
        setDataOnAdRequest(requestData, curTime)

        // Update to historic database with details
        HistoricAdsWriter.insertAdRequest(this, requestData, curTime)

        // Return from here if it is banner
        if (adType == "banner") return

        // Track request
        if (TrackingFractions.shouldFireTracking("ad_funnel")) {
            // s2 = ad_request distinguishes this event from the ad_load event, which fills many of
            // the same slots.
            TrackerShared().apply {
                parent = "feature"
                s1 = "ad_funnel"
                s2 = "ad_request"
                s3 = adType
                // retryCount is read here, after setDataOnAdRequest, so any change made by that
                // call appears in the id.
                s4 = "${requestId}_${retryCount}"
                // The request number reported for this bucket, joined with the bucket itself. For
                // example, number 3 in bucket 2 gives 3_2.
                s5 = "${getAdTypeRequestNumByLoadBucket(requestData.loadBucket)}_${requestData.loadBucket}"
                s6 = adUnitId
                s7 = adUnitName
                s8 = floorSent.toString()
                s9 = floorMult1.toString()
                s10 = floorMult2.toString()
                s11 = adTypeTimeFromPreviousRequest
                s12 = adTypeTimeFromPreviousLoad
                s13 = timeFromPrevRequest
                s14 = timeFromPrevLoad
                s15 = adTypeTimeFromView
                s16 = ItAdType.numAdsWatched.toString()
                s17 = RvAdType.numAdsWatched.toString()
                // The counts of already loaded interstitial and rewarded ads come straight from
                // the caller's requestData.
                s19 = requestData.numItAdsLoaded.toString()
                s20 = requestData.numRvAdsLoaded.toString()

                // Same cpm_age encoding as in the load handler: '@'-separated, with null_age for
                // null, unloaded or non-positive-cpm units. For example, two empty slots give
                // null_0@null_0. The highest qualifying cpm goes to d4.
                var domainStr = ""
                var maxItCpm: Double? = null
                for (item in requestData.itAdTypeAdUnits) {
                    if(domainStr.isNotEmpty()) domainStr += "@"
                    domainStr += if(item != null && item.loaded && item.cpm > 0) {
                        val temp = "${item.cpm}_${curTime - item.loadTime}"
                        maxItCpm = max(maxItCpm ?: 0.0, item.cpm)
                        temp
                    } else "null_${if(item != null && item.loadTime > 0) curTime - item.loadTime else 0}"
                }
                s21 = domainStr

                // Cleared before encoding the rewarded units, whose highest cpm feeds d5.
                domainStr = ""
                var maxRvCpm: Double? = null
                for (item in requestData.rvAdTypeAdUnits) {
                    if(domainStr.isNotEmpty()) domainStr += "@"
                    domainStr += if(item != null && item.loaded && item.cpm > 0) {
                        val temp = "${item.cpm}_${curTime - item.loadTime}"
                        maxRvCpm = max(maxRvCpm ?: 0.0, item.cpm)
                        temp
                    } else "null_${if(item != null && item.loadTime > 0) curTime - item.loadTime else 0}"
                }
                s22 = domainStr

                s23 = adTypeIsLoadBucketChanged
                d1 = floorCpm
                d3 = adTypeLastAdShownCpm
                // A null maximum, meaning no loaded unit with a positive cpm, is reported as 0.0.
                d4 = maxItCpm?:0.0
                d5 = maxRvCpm?:0.0
            }.also {
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdRequest: tracking: ${it.getString()}")
                // Handed over as the same string that was logged.
                TrackController.updateInPendingTracking(it.getString())
            }
        }

        // Inform cache core about current request
        AdCachingCore.onAdRequest(adType, requestData.loadBucket, floorCpm)
    } catch (ex: Exception) {
        // Since this catch spans the whole handler, an earlier failure also skips
        // AdCachingCore.onAdRequest.
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdRequest: Exception: $ex")
    }
}
