/*
 * Passes ad force-close queries and ad lifecycle events unchanged to ForceCloseAdsCore. Tracking
 * data arrives through the callback, not as a return value.
 */
package com.mirevik.common.client.ads.forceClose

import com.mirevik.common.core.ads.forceClose.ForceCloseAdsCore

object ForceCloseAdsClient {

    fun getForceCloseIlrdTrackingData(
        adType: String,
        adPlacement: String,
        networkName: String,
        callback: (ForceCloseIlrdTrackingData) -> Unit
    ) {
        ForceCloseAdsCore.getForceCloseIlrdTrackingData(adType, adPlacement, networkName, callback)
    }

    /**
     * Only this event carries the ad's identity; onAdClicked and onAdHidden take no arguments.
     */
    fun onAdViewed(adType: String, adPlacement: String, networkName: String, adId: String) {
        ForceCloseAdsCore.onAdViewed(adType, adPlacement, networkName, adId)
    }

    fun onAdClicked() {
        ForceCloseAdsCore.onAdClicked()
    }

    fun onAdHidden() {
        ForceCloseAdsCore.onAdHidden()
    }
}
