package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.model.SdkAdUnit
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.TrackingFractions
import com.mirevik.common.supplemental.track.model.TrackerShared

/**
 * For banner ads this callback fires the ILRD funnel tracking with the paid [revenue].
 * For interstitial and rewarded video ads it stores the ILRD time on the ad unit.
 */
internal fun SdkAdUnit.adsOnAdRevenuePaid(networkName: String, creativeId: String, revenue: Double) {
    try {
        // Banners only get ILRD tracking and return early, so their ilrdTime is never set.
        if (adType == "banner") {
            // Track adRevenuePaid
            if (TrackingFractions.shouldFireTracking("ad_funnel")) {
                TrackerShared().apply {
                    parent = "feature"
                    s1 = "ad_funnel"
                    s2 = "ad_ilrd"
                    s3 = adType
                    s12 = networkName
                    s13 = creativeId
                    s14 = adUnitId
                    s15 = adUnitName
                    d1 = revenue
                }.also {
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdRevenuePaid: tracking: ${it.getString()}")
                    TrackController.updateInPendingTracking(it.getString())
                }
            }
            // Without this return a banner would fall to the type check below and leave unchanged
            // anyway.
            return
        }

        // Rest is only for interstitial and rewarded video adUnits
        if (adType != "interstitial" && adType != "rewarded_video") return
        val curTime = CoroutineManager.platform.curTimestamp
        // Overwritten on every callback, so it holds the time of the latest revenue event.
        ilrdTime = curTime
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdRevenuePaid: $ilrdTime")
    } catch (ex: Exception) {
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Ads: onAdRevenuePaid: Exception: $ex")
    }
}
