/*
 * Handles a request to show an ad. The request data is first stored on the unit through
 * setDataOnAdViewRequest. Then, for non-banner ads, the function may emit an ad_view_request
 * tracking record. Finally it tells AdCachingCore which placement was requested. Because
 * setDataOnAdViewRequest runs first, tracking reads the unit's fields after the request has been
 * applied, including viewRequestId. The tracking layout differs from the ad-view record: here s3
 * is the request id and s7 is the ad type.
 */
package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.core.ads.model.SdkAdUnit
import com.mirevik.common.core.ads.model.SdkAdUnitViewRequestData
import com.mirevik.common.core.ads.model.adPlacement.ItAdPlacement
import com.mirevik.common.core.ads.model.adPlacement.RvAdPlacement
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.TrackingFractions
import com.mirevik.common.supplemental.track.model.TrackerShared

internal suspend fun SdkAdUnit.onAdViewRequest(
    viewRequestData: SdkAdUnitViewRequestData
) {
    try{
        // Taken before any other work, so every unit age below is measured from this single
        // instant.
        val timestamp = CoroutineManager.platform.curTimestamp

        this.setDataOnAdViewRequest(viewRequestData)

        // Banners still get their request data stored, but produce no tracking and no
        // AdCachingCore call.
        if(this.adType == "banner") return

        /* tracking data related to ad view request */
        if(TrackingFractions.shouldFireTracking("ad_funnel")){
            val tracker = TrackerShared().apply {
                this.parent = "feature"
                this.s1 = "ad_funnel"
                this.s2 = "ad_view_request"
                this.s3 = this@onAdViewRequest.viewRequestId
                this.s4 = this@onAdViewRequest.adPlacement
                // Stored as the text "true" or "false" describing whether this unit was loaded
                // when the view was requested.
                this.s6 = this@onAdViewRequest.loaded.toString()
                this.s7 = this@onAdViewRequest.adType
                this.s9 = this@onAdViewRequest.networkName
                this.s10 = this@onAdViewRequest.creativeId
                this.s11 = this@onAdViewRequest.adUnitId
                this.s12 = this@onAdViewRequest.adUnitName
            }

            /* adding IT ad placement units data */
            var s13v = ""
            // Each entry uses the same cpm_age_weighted format as the ad-view record. For example,
            // cpm 2.0 aged 500 with multiplier 2.0 gives "2.0_500_4.0". Unlike the ad-view record,
            // no maximum CPMs are collected here.
            for(adUnit in viewRequestData.itAdPlacementAdUnits){
                if(s13v.isNotEmpty()) s13v += "@"
                s13v += if(adUnit == null) "null"
                else if(!adUnit.loaded || !(adUnit.cpm > 0)) "null"
                else "${adUnit.cpm}_${timestamp - adUnit.loadTime}_${adUnit.cpm * ItAdPlacement.getPlacementData(adUnit.adType).multiplier}"
            }
            tracker.s13 = s13v

            /* adding RV ad placement units data */
            var s14v = ""
            for(adUnit in viewRequestData.rvAdPlacementAdUnits){
                if(s14v.isNotEmpty()) s14v += "@"
                s14v += if(adUnit == null) "null"
                else if(!adUnit.loaded || !(adUnit.cpm > 0)) "null"
                else "${adUnit.cpm}_${timestamp - adUnit.loadTime}_${RvAdPlacement.getPlacementData(adUnit.adType).multiplier * adUnit.cpm}"
            }
            tracker.s14 = s14v

            // adding status and multiplier data
            tracker.s19 = "${ItAdPlacement.getPlacementData("interstitial").onStatus}_${RvAdPlacement.getPlacementData("interstitial").onStatus}_${ItAdPlacement.getPlacementData("rewarded_video").onStatus}_${RvAdPlacement.getPlacementData("rewarded_video").onStatus}"
            tracker.s20 = "${ItAdPlacement.getPlacementData("interstitial").multiplier}_${RvAdPlacement.getPlacementData("interstitial").multiplier}_${ItAdPlacement.getPlacementData("rewarded_video").multiplier}_${RvAdPlacement.getPlacementData("rewarded_video").multiplier}"

            // Only the requesting unit's CPM is sent. The last-shown and per-type maximum CPMs
            // appear only in the ad-view record.
            tracker.d1 = this.cpm

            if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdViewRequest: tracking: ${tracker.getString()}")
            TrackController.updateInPendingTracking(tracker.getString())
        }

        // ad caching core
        AdCachingCore.onAdViewRequest(
            viewRequestData.placement
        )
    } catch (e: Exception){
        // An exception in tracking also skips the AdCachingCore call, because control jumps
        // straight here.
        if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdViewRequest: Exception: $e")
    }
}
