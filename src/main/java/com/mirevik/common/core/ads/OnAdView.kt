/*
 * Records an ad view for an SdkAdUnit. The function first stores the view on the unit and in
 * historic storage, then, for non-banner ads, may build an ad_funnel tracking record, and finally
 * notifies AdCachingCore with the unit's type, placement, load bucket and CPM. The two last-shown
 * CPM values are read before setDataOnAdView runs, so tracking reports them as they stood before
 * this view was applied. While the tracking record is built, the loaded units of both placements
 * are encoded into strings and the highest interstitial and rewarded-video CPMs are collected. Any
 * exception is caught and logged, so the caller never sees a failure.
 */
package com.mirevik.common.core.ads

import com.mirevik.common.client.ads.adCaching.AdCachingClient
import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.core.ads.forceClose.ForceCloseAdsCore
import com.mirevik.common.core.ads.model.SdkAdUnit
import com.mirevik.common.core.ads.model.SdkAdUnitViewData
import com.mirevik.common.core.ads.model.adPlacement.ItAdPlacement
import com.mirevik.common.core.ads.model.adPlacement.RvAdPlacement
import com.mirevik.common.core.historic.HistoricAdsWriter
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.TrackingFractions
import com.mirevik.common.supplemental.track.model.TrackerShared
import kotlin.math.max

/**
 * Called to update data in
 * historic db, tracking,
 * adCaching data
 * on ad view
 *
 * */
internal suspend fun SdkAdUnit.onAdView(
    viewData: SdkAdUnitViewData
) {
    try{
        // One timestamp is shared by the historic insert and every unit-age calculation below, so
        // all of them measure against the same instant.
        val timestamp = CoroutineManager.platform.curTimestamp
        val adTypeLastCpm = this.adTypeLastAdShownCpm
        val adPlacementLastCpm = this.adPlacementLastAdShownCpm

        // setting some parameters in this ad unit and in historic db
        this.setDataOnAdView(timestamp)
        HistoricAdsWriter.insertAdView(
            this,
            viewData,
            timestamp
        )

        // Banners stop here: they are written to historic storage but get no tracking and no
        // AdCachingCore update.
        if(this.adType == "banner") return

        /* tracking data related to ad view */
        if(TrackingFractions.shouldFireTracking("ad_funnel")){
            val tracker = TrackerShared().apply {
                this.parent = "feature"
                this.s1 = "ad_funnel"
                this.s2 = "ad_view"
                this.s3 = this@onAdView.adType
                this.s4 = this@onAdView.viewRequestId
                this.s6 = this@onAdView.adPlacement
                this.s8 = this@onAdView.adTypeNumAdsWatched
                this.s9 = this@onAdView.adPlacementNumAdsWatched
                this.s10 = this@onAdView.adPlacementNumAdsWatchedOverall
                // s11 is the only field that asks ForceCloseAdsCore, keyed by ad type, placement
                // and network.
                this.s11 = ForceCloseAdsCore.getForceCloseTrackingData(
                    this@onAdView.adType, this@onAdView.adPlacement,
                    this@onAdView.networkName
                )
                this.s12 = this@onAdView.networkName
                this.s13 = this@onAdView.creativeId
                this.s14 = this@onAdView.adUnitId
                this.s15 = this@onAdView.adUnitName
            }

            /* adding IT ad placement units data */
            var s16v = ""
            // Both maxima start at 0.0 and stay there when no unit of that type appears in either
            // list.
            var maxItPlacementAdUnitCpm = 0.0
            var maxRvPlacementAdUnitCpm = 0.0
            for(adUnit in viewData.itAdPlacementAdUnits){
                // Entries are joined with "@": three units give something like "a@null@c", and an
                // empty list leaves the string "".
                if(s16v.isNotEmpty()) s16v += "@"
                // A loaded unit with positive CPM is encoded as cpm_age_weighted. For example, cpm
                // 2.0 loaded 1000 timestamp units ago with multiplier 1.5 gives "2.0_1000_3.0". A
                // null unit, an unloaded unit or a non-positive CPM gives "null".
                s16v += if(adUnit == null) "null"
                else if(!adUnit.loaded || !(adUnit.cpm > 0)) "null"
                else "${adUnit.cpm}_${timestamp - adUnit.loadTime}_${adUnit.cpm * ItAdPlacement.getPlacementData(adUnit.adType).multiplier}"
                // The maxima count every non-null unit, loaded or not, unlike the string above. Ad
                // types other than interstitial and rewarded_video are ignored.
                if(adUnit != null){
                    val adType = adUnit.adType
                    if(adType == "interstitial")
                        maxItPlacementAdUnitCpm = max(maxItPlacementAdUnitCpm, adUnit.cpm)
                    else if(adType == "rewarded_video")
                        maxRvPlacementAdUnitCpm = max(maxRvPlacementAdUnitCpm, adUnit.cpm)
                }
            }
            tracker.s16 = s16v

            /* adding RV ad placement units data */
            var s17v = ""
            // The same two maxima keep accumulating here, so d6 and d7 are maxima over both
            // placement lists.
            for(adUnit in viewData.rvAdPlacementAdUnits){
                if(s17v.isNotEmpty()) s17v += "@"
                s17v += if(adUnit == null) "null"
                else if(!adUnit.loaded || !(adUnit.cpm > 0)) "null"
                else "${adUnit.cpm}_${timestamp - adUnit.loadTime}_${adUnit.cpm * RvAdPlacement.getPlacementData(adUnit.adType).multiplier}"
                if(adUnit != null){
                    val adType = adUnit.adType
                    if(adType == "interstitial")
                        maxItPlacementAdUnitCpm = max(maxItPlacementAdUnitCpm, adUnit.cpm)
                    else if(adType == "rewarded_video")
                        maxRvPlacementAdUnitCpm = max(maxRvPlacementAdUnitCpm, adUnit.cpm)
                }
            }
            tracker.s17 = s17v

            /* adding status and multiplier data */
            tracker.s20 = "${ItAdPlacement.getPlacementData("interstitial").onStatus}_${RvAdPlacement.getPlacementData("interstitial").onStatus}_${ItAdPlacement.getPlacementData("rewarded_video").onStatus}_${RvAdPlacement.getPlacementData("rewarded_video").onStatus}"
            // The order matches s20: IT interstitial, RV interstitial, IT rewarded_video, RV
            // rewarded_video.
            tracker.s21 = "${ItAdPlacement.getPlacementData("interstitial").multiplier}_${RvAdPlacement.getPlacementData("interstitial").multiplier}_${ItAdPlacement.getPlacementData("rewarded_video").multiplier}_${RvAdPlacement.getPlacementData("rewarded_video").multiplier}"

            /* whether destroy logic triggered or not */
            try{
                // The result is written into viewData, so the caller also sees it. If the check
                // throws, viewData keeps its earlier value and s23 reports that value.
                viewData.willDestroyLogicTrigger = if(AdCachingClient.shouldTriggerDestroyLogicPostAdClose()) "true" else "false"
            } catch (e: Exception){
                platformLog("MireVikSDK: Kmp: Ads: onAdView: willDestroyLogicTrigger fill: exception: $e")
            }
            tracker.s23 = viewData.willDestroyLogicTrigger

            // d1 is the unit's CPM now. d4 and d5 are the last-shown CPMs captured at the start.
            tracker.d1 = this.cpm
            tracker.d4 = adTypeLastCpm
            tracker.d5 = adPlacementLastCpm
            tracker.d6 = maxItPlacementAdUnitCpm
            tracker.d7 = maxRvPlacementAdUnitCpm

            if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdView: tracking: ${tracker.getString()}")
            // An exception anywhere in tracking skips the AdCachingCore update that follows,
            // because control jumps straight to the outer catch.
            TrackController.updateInPendingTracking(tracker.getString())
        }

        // ad caching core
        AdCachingCore.onAdView(
            this.adType,
            this.adPlacement,
            this.loadBucket,
            this.cpm
        )
    } catch (e: Exception){
        // Failures are logged only when Util.shouldLog allows it; otherwise they are dropped
        // silently.
        if(Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdView: Exception: $e")
    }
}
