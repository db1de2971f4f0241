/*
 * Ads is a stateless entry point that receives ad lifecycle callbacks for an SdkAdUnit and hands
 * each one to a coroutine launched in CoroutineManager.scopeFeatures, so every handler except
 * updateDailyInfo and the two placement setters returns before its work runs. Most handlers only
 * forward to a method on the unit or to a top-level function. onAdClick and onAdClose do their
 * work inline: they take one timestamp, update the historic records through HistoricAdsWriter,
 * and, when TrackingFractions lets "ad_funnel" fire, fill a TrackerShared record and queue its
 * string in TrackController. Placement state is shared through ItAdPlacement and RvAdPlacement:
 * the two update methods write it and the click and close records read it.
 */
package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.core.ads.forceClose.ForceCloseAdsCore
import com.mirevik.common.core.ads.model.PlacementData
import com.mirevik.common.core.ads.model.SdkAdUnit
import com.mirevik.common.core.ads.model.SdkAdUnitLoadData
import com.mirevik.common.core.ads.model.SdkAdUnitRequestData
import com.mirevik.common.core.ads.model.SdkAdUnitViewData
import com.mirevik.common.core.ads.model.SdkAdUnitViewRequestData
import com.mirevik.common.core.ads.model.adPlacement.BannerAdPlacement
import com.mirevik.common.core.ads.model.adPlacement.ItAdPlacement
import com.mirevik.common.core.ads.model.adPlacement.RvAdPlacement
import com.mirevik.common.core.ads.model.adType.BannerAdType
import com.mirevik.common.core.ads.model.adType.ItAdType
import com.mirevik.common.core.ads.model.adType.RvAdType
import com.mirevik.common.core.historic.HistoricAdsWriter
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.TrackingFractions
import com.mirevik.common.supplemental.track.model.TrackerShared

import kotlinx.coroutines.launch

/**
 * The object has no fields of its own, so all state that these handlers touch lives in the ad unit
 * and the objects they call.
 */
object Ads {

    /**
     * Provides ad tracking granularity and other functions that
     * track various ad related events.
     * General convention is
     *      -   function executes features independently in its
     *          own coroutine. this divides each feature independently.
     *
     */


    internal fun updateDailyInfo(newDay: Boolean) {

        // The same flag goes to three ad-type objects and then three placement objects. This runs
        // synchronously on the caller's thread, unlike the launched handlers below.
        ItAdType.updateDailyInfo(newDay)
        RvAdType.updateDailyInfo(newDay)
        BannerAdType.updateDailyInfo(newDay)
        ItAdPlacement.updateDailyInfo(newDay)
        RvAdPlacement.updateDailyInfo(newDay)
        BannerAdPlacement.updateDailyInfo(newDay)

    }

    internal fun saveData() {

        // The caller gets no signal when the save finishes or fails, because the work runs in the
        // launched coroutine.
        CoroutineManager.scopeFeatures.launch {

            adsSaveData()

        }

    }


    /**
    *   Modifies the maps inside ItAdPlacement.
    */
    fun updateEachAdTypeStatusInItAdPlacement( adTypeData: Map<String, PlacementData> ) {
        // The map passes straight through, and setPlacementData decides how it is stored. The
        // click and close records later read the "interstitial" and "rewarded_video" entries from
        // it.
        ItAdPlacement.setPlacementData( adTypeData )
    }



    /**
    *   Modifies the maps inside RvAdPlacement.
    */
    fun updateEachAdTypeStatusInRvAdPlacement( adTypeData: Map<String, PlacementData> ) {
        // This is the same pass-through as the method above, but for RvAdPlacement. Both setters
        // feed the combined status strings in onAdClick and onAdClose.
        RvAdPlacement.setPlacementData( adTypeData )
    }


    // Track Ad Unit Creation
    fun onAdUnitCreation(adUnit: SdkAdUnit,
                         name: String,
                         id: String,
                         type: String
    ) {

        // This catch covers only the log and the launch call. An exception thrown inside
        // adsOnAdUnitCreation surfaces in the launched coroutine, not here.
        try {

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: Ads: onAdUnitCreation: call received: $name $id $type")
            }
            CoroutineManager.scopeFeatures.launch {

                adUnit.adsOnAdUnitCreation(name, id, type)

            }

        } catch (e: Exception) {

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: Ads: onAdUnitCreation: Exception: $e")
            }

        }

    }


    // Track Ad Load Request
    fun onAdRequest(
                    adUnit: SdkAdUnit,
                    requestData: SdkAdUnitRequestData
    ){

        // Neither this handler nor the load handler below logs or catches anything, so failures
        // stay inside the coroutine.
        CoroutineManager.scopeFeatures.launch {

            adUnit.adsOnAdRequest(requestData)

        }

    }



    // Track Ad Load Response
    fun onAdLoadResponse(
        adUnit: SdkAdUnit,
        loadData: SdkAdUnitLoadData
    ){

        CoroutineManager.scopeFeatures.launch {

            adUnit.adsOnAdLoadResponse(loadData)

        }

    }


    // Track Ad View Request
    fun onAdViewRequest(
        adUnit: SdkAdUnit,
        viewRequestData: SdkAdUnitViewRequestData
    ){

        if (Util.shouldLog()) {
            // The fields are read before the launch, so the log shows the unit's state before
            // onAdViewRequest updates it.
            platformLog("MireVikSDK: Kmp: [ADS-LC] Ads.onAdViewRequest: entry adUnitName=${adUnit.adUnitName} adType=${adUnit.adType} placement=${viewRequestData.placement} showMultiplier=${viewRequestData.showMultiplier}")
        }

        CoroutineManager.scopeFeatures.launch {

            // This calls the unit's own onAdViewRequest rather than an ads-prefixed method, as the
            // creation, request and load handlers use.
            adUnit.onAdViewRequest(viewRequestData)

        }

    }


    // Track Ad View
    fun onAdView(
        adUnit: SdkAdUnit,
        viewData: SdkAdUnitViewData
        ){

        if (Util.shouldLog()) {
            // Revenue, network and creative id are logged as they stand before the view is
            // recorded in the coroutine.
            platformLog("MireVikSDK: Kmp: [ADS-LC] Ads.onAdView: entry adUnitName=${adUnit.adUnitName} adType=${adUnit.adType} revenue=${adUnit.revenue} network=${adUnit.networkName} creativeId=${adUnit.creativeId}")
        }

        CoroutineManager.scopeFeatures.launch {

            adUnit.onAdView(viewData)

        }

    }


    // Track Ad View Fail
    fun onAdViewFail(
        adUnit: SdkAdUnit
    ){

        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [ADS-LC] Ads.onAdViewFail: entry adUnitName=${adUnit.adUnitName} adType=${adUnit.adType} viewRequestId=${adUnit.viewRequestId}")
        }

        CoroutineManager.scopeFeatures.launch {

            adUnit.onAdViewFail()

        }

    }


    // Track Ad Click
    fun onAdClick(adUnit: SdkAdUnit) {

        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [ADS-LC] Ads.onAdClick: entry adUnitName=${adUnit.adUnitName} adType=${adUnit.adType} viewRequestId=${adUnit.viewRequestId}")
        }

        CoroutineManager.scopeFeatures.launch {

            try {

                // One timestamp is used for both the historic record and s19, so the two always
                // agree.
                val curTimestamp = CoroutineManager.platform.curTimestamp

                // This call runs first, so HistoricAdsWriter and the tracker below read the unit
                // after its click data is set.
                adUnit.setDataOnAdClick()

                // Banner clicks still reach the history, because the banner check comes after this
                // call.
                HistoricAdsWriter.updateAdViewClick(adUnit, curTimestamp)

                // Banner ads are not tracked in the ad funnel.
                if (adUnit.adType == "banner") { return@launch }

                // When this returns false, no record is built or queued, but the history has
                // already been written.
                if (TrackingFractions.shouldFireTracking("ad_funnel")) {

                    // A fresh tracker is built for each event, so fields left unset, such as s5,
                    // s7 and s11, carry nothing over from earlier events.
                    val tracker = TrackerShared()

                    tracker.parent = "feature"
                    tracker.s1 = "ad_funnel"
                    tracker.s2 = "ad_click"
                    tracker.s3 = adUnit.adType
                    tracker.s4 = adUnit.viewRequestId
                    tracker.s6 = adUnit.adPlacement
                    tracker.s8 = adUnit.adTypeNumAdsWatched
                    tracker.s9 = adUnit.adPlacementNumAdsWatched
                    tracker.s10 = adUnit.adPlacementNumAdsWatchedOverall

                    // In the click record, slots s12 to s15 hold network, creative, unit id and
                    // unit name. onAdClose puts the same values one slot later, so what a slot
                    // means depends on the event name in s2.
                    tracker.s12 = adUnit.networkName
                    tracker.s13 = adUnit.creativeId
                    tracker.s14 = adUnit.adUnitId
                    tracker.s15 = adUnit.adUnitName
                    // The four onStatus values are joined with underscores in a fixed order: It
                    // interstitial, Rv interstitial, It rewarded_video, Rv rewarded_video. For
                    // example, values a, b, c and d give "a_b_c_d".
                    tracker.s16 = "${ItAdPlacement.getPlacementData("interstitial").onStatus}_${RvAdPlacement.getPlacementData("interstitial").onStatus}_${ItAdPlacement.getPlacementData("rewarded_video").onStatus}_${RvAdPlacement.getPlacementData("rewarded_video").onStatus}"
                    // The multipliers are joined in the same order as s16, so each position
                    // matches the status at the same place.
                    tracker.s17 = "${ItAdPlacement.getPlacementData("interstitial").multiplier}_${RvAdPlacement.getPlacementData("interstitial").multiplier}_${ItAdPlacement.getPlacementData("rewarded_video").multiplier}_${RvAdPlacement.getPlacementData("rewarded_video").multiplier}"
                    // The view time is raw here. Subtracting s18 from s19 gives the time from view
                    // to click.
                    tracker.s18 = adUnit.viewTime.toString()
                    tracker.s19 = curTimestamp.toString()

                    tracker.d1 = adUnit.cpm

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: Ads: onAdClick: tracking: ${tracker.getString()}")
                    }
                    // The string is only queued here. Sending it is left to TrackController.
                    TrackController.updateInPendingTracking( tracker.getString() )

                }


            } catch (e: Exception) {

                // An exception at any step skips the remaining steps. For example, a failed
                // history write means no tracking is done.
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: Ads: onAdClick: Exception: $e")
                }

            }

        }

    }


    // Track Ad Close
    fun onAdClose(adUnit: SdkAdUnit) {

        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [ADS-LC] Ads.onAdClose: entry adUnitName=${adUnit.adUnitName} adType=${adUnit.adType} viewRequestId=${adUnit.viewRequestId}")
        }

        CoroutineManager.scopeFeatures.launch {

            try {

                // Track ad watched info only for interstitial and rewarded video.
                if (adUnit.adType != "interstitial" &&
                    adUnit.adType != "rewarded_video") { return@launch }


                // This timestamp serves both the history and the tracker, so the close time and
                // the visible duration agree.
                val curTimestamp = CoroutineManager.platform.curTimestamp

                // The third argument is the visible duration: with a viewTime of 1000 and now at
                // 6500, it passes 5500, in the units of curTimestamp. This is written before the
                // tracking gate, so history does not depend on sampling.
                HistoricAdsWriter.updateAdViewClose( adUnit, curTimestamp, (curTimestamp-adUnit.viewTime) )


                if (TrackingFractions.shouldFireTracking("ad_funnel")) {

                    val tracker = TrackerShared()

                    tracker.parent = "feature"
                    tracker.s1 = "ad_funnel"
                    tracker.s2 = "ad_close"
                    tracker.s3 = adUnit.adType
                    tracker.s4 = adUnit.viewRequestId
                    tracker.s6 = adUnit.adPlacement
                    tracker.s8 = adUnit.adTypeNumAdsWatched
                    tracker.s9 = adUnit.adPlacementNumAdsWatched
                    tracker.s10 = adUnit.adPlacementNumAdsWatchedOverall

                    // The force-close data is looked up by ad type, placement and network, and
                    // fills the slot that onAdClick leaves empty.
                    tracker.s11 = ForceCloseAdsCore.getForceCloseTrackingData( adUnit.adType,
                                                                        adUnit.adPlacement,
                                                                        adUnit.networkName )

                    // The time that the ad was visible.
                    tracker.s12 = (curTimestamp - adUnit.viewTime).toString()
                    // Network, creative, unit id and unit name sit one slot later than in
                    // onAdClick, because s12 holds the visible time.
                    tracker.s13 = adUnit.networkName
                    tracker.s14 = adUnit.creativeId
                    tracker.s15 = adUnit.adUnitId
                    tracker.s16 = adUnit.adUnitName
                    tracker.s17 = "${ItAdPlacement.getPlacementData("interstitial").onStatus}_${RvAdPlacement.getPlacementData("interstitial").onStatus}_${ItAdPlacement.getPlacementData("rewarded_video").onStatus}_${RvAdPlacement.getPlacementData("rewarded_video").onStatus}"
                    tracker.s18 = "${ItAdPlacement.getPlacementData("interstitial").multiplier}_${RvAdPlacement.getPlacementData("interstitial").multiplier}_${ItAdPlacement.getPlacementData("rewarded_video").multiplier}_${RvAdPlacement.getPlacementData("rewarded_video").multiplier}"
                    // The click state is recorded as "true" or "false".
                    tracker.s19 = adUnit.isClicked.toString()
                    // The == true comparison sends every value other than true to "0".
                    tracker.s20 = if (ForceCloseAdsCore.forceCloseDone==true) "2" else "0"
                    // When ilrdTime is 0 or below, "-1" marks it as absent. Otherwise, an ilrdTime
                    // of 4000 with now at 6500 gives "2500".
                    tracker.s21 = if (adUnit.ilrdTime > 0) {
                                        (curTimestamp - adUnit.ilrdTime).toString()
                                  }
                                  else {
                                        "-1"
                                  }

                    tracker.d1 = adUnit.cpm

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: Ads: onAdClose: tracking: ${tracker.getString()}")
                    }
                    TrackController.updateInPendingTracking( tracker.getString() )

                }

                // CoreAdCaching
                AdCachingCore.onAdClose( adUnit.adType, adUnit.adPlacement )

                // This runs last, after the history, the tracker and AdCachingCore.onAdClose have
                // read the unit's fields. If any earlier step throws, both the caching call and
                // this reset are skipped.
                adUnit.setDataOnAdClose()

            } catch (e: Exception) {

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: Ads: onAdClose: Exception: $e")
                }

            }

        }

    }


    // Track Ad Revenue
    fun onAdRevenuePaid(
                        adUnit: SdkAdUnit,
        revenue: Double,
        networkName: String,
        creativeId: String
            ) {

        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [ADS-LC] Ads.onAdRevenuePaid: entry adUnitName=${adUnit.adUnitName} adType=${adUnit.adType} revenue=$revenue network=$networkName")
        }

        // There is no try/catch here, unlike in click and close, so a failure stays inside the
        // coroutine.
        CoroutineManager.scopeFeatures.launch {

            // Revenue moves from the second parameter here to the last argument of
            // adsOnAdRevenuePaid.
            adUnit.adsOnAdRevenuePaid(networkName,
                                    creativeId,
                                    revenue
                                  )


        }

    }



    // Track Creative Id
    fun onCreativeIdReceived( adUnit: SdkAdUnit,
                              creativeId: String ) {

        // This forwards to a top-level function that takes the unit as an argument, rather than to
        // a method on the unit.
        CoroutineManager.scopeFeatures.launch {

            adsOnCreativeIdReceived( adUnit,
                                   creativeId )

        }

    }



}
