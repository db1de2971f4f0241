/*
 * Extension on SdkAdUnit that handles a load result. It takes the current time, applies the result
 * to the unit through setDataOnAdLoadResponse, then writes a success or failure row to the
 * historic ads store. Banner units stop there. Other ad types may, when sampled by
 * TrackingFractions, build an ad_funnel record. That record captures the unit's floor, timing and
 * network fields plus a snapshot of the interstitial and rewarded units from loadData, and goes to
 * TrackController. The outcome is then passed to AdCachingCore. Any exception is caught and only
 * logged.
 */
package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.core.ads.model.SdkAdUnit
import com.mirevik.common.core.ads.model.SdkAdUnitLoadData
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
 * Handles the load response of an ad unit: stores it on the ad unit and in the historic ads.
 * For all adTypes except banner the funnel tracking is fired and the caching core is informed.
 */
internal fun SdkAdUnit.adsOnAdLoadResponse(loadData: SdkAdUnitLoadData) {
    // Everything runs in one try, so a throw in storage, tracking or caching never reaches the
    // caller, and the remaining steps are skipped.
    try {
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdLoadResponse: call received: $adUnitName $loadData")
        val curTime = CoroutineManager.platform.curTimestamp
        val curTimeMs = CoroutineManager.platform.curTimestampMs
        // Read before setDataOnAdLoadResponse runs. The historic row and the s4 id therefore use
        // the count as it stood at request time, even if that call changes it.
        val retryCount = this.retryCount

        // Runs before the historic write and the tracking block, so both read the unit after this
        // load response has been applied to it.
        setDataOnAdLoadResponse(loadData, curTime)
        val isBanner = adType == "banner"
        // Load latency in milliseconds. For example, a request at 10000 and a response at 12500
        // gives 2500; s14 recomputes the same difference.
        val timeTaken = curTimeMs - requestTimeMs

        // Update to historic database with details
        if (loadData.isLoaded) HistoricAdsWriter.updateAdRequestLoadSuccess(this, loadData, retryCount, curTime, timeTaken)
        else HistoricAdsWriter.updateAdRequestLoadFailure(this, retryCount, curTime, timeTaken)

        // Return from here if it is banner
        if (isBanner) return

        // Track load response
        if (TrackingFractions.shouldFireTracking("ad_funnel")) {
            // s2 = ad_load marks this event. The request handler fills the same s4, s6–s10, d1 and
            // d3–d5 slots with the same values.
            TrackerShared().apply {
                parent = "feature"
                s1 = "ad_funnel"
                s2 = "ad_load"
                s3 = adType
                // Request id joined with the snapshotted retry count, so request abc on retry 2
                // gives abc_2.
                s4 = "${requestId}_${retryCount}"
                s6 = adUnitId
                s7 = adUnitName
                s8 = floorSent.toString()
                s9 = floorMult1.toString()
                s10 = floorMult2.toString()
                s11 = loaded.toString()
                s12 = errorCode
                s13 = errorMsg
                s14 = (curTimeMs - requestTimeMs).toString()
                s15 = networkName
                s16 = creativeId
                s17 = adTypeTimeBetweenPrevRequestAndCurRequest
                s18 = adTypeTimeBetweenPrevLoadAndCurLoad
                s19 = timeFromPrevRequest
                s20 = timeFromPrevLoad
                s21 = adTypeTimeFromView
                s22 = ItAdType.numAdsWatched.toString()
                s23 = RvAdType.numAdsWatched.toString()

                // Encodes each interstitial unit as cpm_age, joined by '@', where age is curTime
                // minus its loadTime. Null units, unloaded units and units with a cpm of 0 or less
                // become null_age, with age 0 when loadTime is not positive. A loaded unit at cpm
                // 1.5 loaded 30 earlier, followed by a null slot, gives 1.5_30@null_0.
                var domainStr = ""
                var maxItCpm: Double? = null
                for (item in loadData.itAdTypeAdUnits) {
                    if(domainStr.isNotEmpty()) domainStr += "@"
                    domainStr += if(item != null && item.loaded && item.cpm > 0) {
                        val temp = "${item.cpm}_${curTime - item.loadTime}"
                        // Keeps the highest qualifying cpm. It stays null when no unit qualifies,
                        // and d4 then reports 0.0.
                        maxItCpm = max(maxItCpm ?: 0.0, item.cpm)
                        temp
                    } else "null_${if(item != null && item.loadTime > 0) curTime - item.loadTime else 0}"
                }
                s27 = domainStr

                // Reset so the rewarded units are encoded the same way, independently of the
                // interstitial string.
                domainStr = ""
                var maxRvCpm: Double? = null
                for (item in loadData.rvAdTypeAdUnits) {
                    if(domainStr.isNotEmpty()) domainStr += "@"
                    domainStr += if(item != null && item.loaded && item.cpm > 0) {
                        val temp = "${item.cpm}_${curTime - item.loadTime}"
                        // Highest qualifying rewarded cpm; d5 falls back to 0.0 when none
                        // qualifies.
                        maxRvCpm = max(maxRvCpm ?: 0.0, item.cpm)
                        temp
                    } else "null_${if(item != null && item.loadTime > 0) curTime - item.loadTime else 0}"
                }
                s28 = domainStr

                s29 = loadData.loadedRankInAdType
                s30 = loadData.loadedRankInAdPlacement
                s31 = loadData.willDestroyLogicTrigger
                d1 = floorCpm
                d3 = adTypeLastAdShownCpm
                d4 = maxItCpm?:0.0
                d5 = maxRvCpm?:0.0
                d6 = cpm
            }.also {
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdLoadResponse: tracking: ${it.getString()}")
                // The finished record is handed over in its string form, the same string that was
                // logged above.
                TrackController.updateInPendingTracking(it.getString())
            }
        }

        // Reached for every non-banner unit whether or not tracking was sampled. It passes the
        // load outcome together with the bucket, floor and cpm.
        AdCachingCore.onAdLoadResponse(adType, loadBucket, loadData.isLoaded, floorCpm, cpm)
    } catch (ex: Exception) {
        // Because of this catch, a failure in any earlier step also skips the AdCachingCore
        // update.
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdLoadResponse: Exception: $ex")
    }
}
