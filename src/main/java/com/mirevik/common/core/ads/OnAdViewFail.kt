/*
 * Handles a failed view for interstitial and rewarded-video units. It may emit an ad_view_fail
 * tracking record, then calls setDataOnAdViewFail on the unit, and then calls
 * AdCachingCore.onAdViewFail with the unit's type and placement. The tracking record is built
 * before setDataOnAdViewFail runs, so its counters reflect the unit as it was before that call.
 * Exceptions are caught and logged.
 */
package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.core.ads.model.SdkAdUnit
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.TrackingFractions
import com.mirevik.common.supplemental.track.model.TrackerShared

/**
 * adding failure data to ad unit, tracking,
 * adCaching
 *
 * */
internal suspend fun SdkAdUnit.onAdViewFail(){
    try{
        // Banners and any other ad types are ignored completely, with no tracking, unit update or
        // caching call.
        if(this.adType != "interstitial" && this.adType != "rewarded_video") return
        CoroutineManager.platform.curTimestamp

        /* tracking data related to ad view fail */
        if(TrackingFractions.shouldFireTracking("ad_funnel")){
            // Unlike an ad view, this record carries no force-close data, no placement unit lists
            // and no CPM values.
            val tracker = TrackerShared().apply {
                this.parent = "feature"
                this.s1 = "ad_funnel"
                this.s2 = "ad_view_fail"
                this.s3 = this@onAdViewFail.adType
                this.s4 = this@onAdViewFail.viewRequestId
                this.s6 = this@onAdViewFail.adPlacement
                this.s8 = this@onAdViewFail.adTypeNumAdsWatched
                this.s9 = this@onAdViewFail.adPlacementNumAdsWatched
                this.s10 = this@onAdViewFail.adPlacementNumAdsWatchedOverall
                this.s12 = this@onAdViewFail.networkName
                this.s13 = this@onAdViewFail.creativeId
                this.s14 = this@onAdViewFail.adUnitId
                this.s15 = this@onAdViewFail.adUnitName
            }

            if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdViewFail: tracking: ${tracker.getString()}")
            TrackController.updateInPendingTracking(tracker.getString())
        }

        // setting up data in this adunit object
        this.setDataOnAdViewFail()

        // ad caching
        AdCachingCore.onAdViewFail(this.adType, this.adPlacement)
    } catch (e: Exception){
        // If tracking throws, the catch also skips setDataOnAdViewFail and the AdCachingCore call,
        // because they come after it.
        if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdViewFail: Exception: $e")
    }
}
