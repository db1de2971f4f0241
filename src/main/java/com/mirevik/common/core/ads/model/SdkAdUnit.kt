/*
 * Tracks the lifecycle of one ad unit and feeds shared per-type and per-placement counters.
 * Creation sets identity. Each request clears the previous result and may assign a request id. The
 * load response records revenue or an error. A show request assigns a view id, and a view bumps
 * watch counters. Close or a show failure clears the per-ad fields. The adType string picks which
 * shared object (BannerAdType, ItAdType, RvAdType) is updated; adPlacement does the same for the
 * placement objects. The read-only properties turn those shared values into strings for reporting.
 */
package com.mirevik.common.core.ads.model

import com.mirevik.common.core.ads.model.adPlacement.BannerAdPlacement
import com.mirevik.common.core.ads.model.adPlacement.ItAdPlacement
import com.mirevik.common.core.ads.model.adPlacement.RvAdPlacement
import com.mirevik.common.core.ads.model.adType.BannerAdType
import com.mirevik.common.core.ads.model.adType.ItAdType
import com.mirevik.common.core.ads.model.adType.RvAdType
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util.isValidString

/**
 * General statistics for Ad Unit
 */
class SdkAdUnit {
    @Volatile
    internal var adUnitName: String = ""
    @Volatile
    internal var adUnitId: String = ""
    @Volatile
    internal var adType: String = ""
    @Volatile
    internal var requestId: String = ""

    /**
     * Holds the curTimestamp passed by the caller. timeFromPrevRequest subtracts these values from
     * CoroutineManager.platform.curTimestamp, so both must use the same unit.
     */
    @Volatile
    internal var requestTime: Long = 0L
    @Volatile
    internal var prevRequestTime: Long = 0L
    /**
     * Read from the platform clock rather than from the caller's curTimestamp, so it can differ in
     * unit from requestTime.
     */
    @Volatile // timestamp in millisecond
    internal var requestTimeMs: Long = 0L
    /**
     * Zero marks a fresh load attempt; only then is a new requestId generated, so retries share
     * one id.
     */
    @Volatile
    internal var retryCount: Int = 0
    @Volatile
    internal var loadInProgress: Boolean = false

    @Volatile
    internal var ceilCpm: Double = 0.0
    @Volatile
    internal var floorCpm: Double = 0.0
    @Volatile
    internal var floorMult1: Double = 0.0
    @Volatile
    internal var floorMult2: Double = 0.0
    /**
     * Stays -1 until the first setDataOnAdRequest copies a bucket in.
     */
    @Volatile
    internal var loadBucket: Int = -1
    @Volatile
    internal var floorSent: Boolean = false

    @Volatile
    internal var loaded: Boolean = false
    @Volatile
    internal var loadTime: Long = 0L
    @Volatile
    internal var prevLoadTime: Long = 0L
    @Volatile
    internal var revenue: Double = 0.0
    @Volatile
    internal var cpm: Double = 0.0
    @Volatile
    internal var networkName: String = ""
    @Volatile
    internal var creativeId: String = ""
    @Volatile
    internal var errorMsg: String = ""
    @Volatile
    internal var errorCode: String = ""

    @Volatile
    internal var viewRequestId: String = ""
    /**
     * Defaults to 1.0, and close or a show failure restores 1.0.
     */
    @Volatile
    internal var showMultiplier: Double = 1.0
    @Volatile
    internal var adPlacement: String = ""

    @Volatile
    internal var isClicked: Boolean = false
    @Volatile
    internal var ilrdTime: Long = 0L
    @Volatile
    internal var viewTime: Long = 0L

    @Volatile
    internal var cachedDauDay: Int = -1
    @Volatile
    internal var cachedSessionNum: Int = -1

    /**
     * adType should be "banner", "interstitial" or "rewarded_video". Any other value skips every
     * shared-counter branch below and makes the adType getters return their defaults.
     */
    internal fun setDataOnAdUnitCreation(name: String, id: String, type: String) {
        // on ad unit creation
        adUnitName = name
        adUnitId = id
        adType = type
    }

    /**
     * Shifting requestTime into prevRequestTime first keeps the gap. For example, requests at 100
     * and 130 leave prevRequestTime = 100 and requestTime = 130.
     */
    internal fun setDataOnAdRequest(requestData: SdkAdUnitRequestData, curTimestamp: Long) {
        // on ad request
        prevRequestTime = requestTime
        requestTime = curTimestamp
        requestTimeMs = CoroutineManager.platform.curTimestampMs
        retryCount = requestData.retryCount
        loadInProgress = true

        ceilCpm = requestData.ceilCpm
        floorCpm = requestData.floorCpm
        floorSent = requestData.floorSent
        floorMult1 = requestData.floorMult1
        floorMult2 = requestData.floorMult2
        loadBucket = requestData.loadBucket

        // For example, the third fresh interstitial request of the day raises
        // ItAdType.requestNumOfDay to 3 and sets requestId to "interstitial_3". Its retries keep
        // "interstitial_3". The banner branch only numbers requests and records no per-type timing
        // or bucket.
        when (adType) {
            "banner" -> {
                if (retryCount == 0) {
                    BannerAdType.requestNumOfDay++
                    requestId = "banner_${BannerAdType.requestNumOfDay}"
                }
            }
            "interstitial" -> {
                if (retryCount == 0) {
                    // request_id should change only when we start loading a new ad
                    // otherwise if we fail to load an ad and retry then all retries will have different request_id
                    ItAdType.requestNumOfDay++
                    requestId = "interstitial_${ItAdType.requestNumOfDay}"
                }
                // Unlike the request id, the shared timing, bucket history and per-bucket count
                // are updated on every attempt, including retries.
                ItAdType.prevRequestTime = ItAdType.requestTime
                ItAdType.requestTime = curTimestamp
                ItAdType.prevLoadBucket = ItAdType.loadBucket
                ItAdType.loadBucket = requestData.loadBucket
                ItAdType.incRequestNumByLoadBucket(requestData.loadBucket)
            }
            "rewarded_video" -> {
                if (retryCount == 0) {
                    // request_id should change only when we start loading a new ad
                    // otherwise if we fail to load an ad and retry then all retries will have different request_id
                    RvAdType.requestNumOfDay++
                    requestId = "rewarded_video_${RvAdType.requestNumOfDay}"
                }
                RvAdType.prevRequestTime = RvAdType.requestTime
                RvAdType.requestTime = curTimestamp
                RvAdType.prevLoadBucket = RvAdType.loadBucket
                RvAdType.loadBucket = requestData.loadBucket
                RvAdType.incRequestNumByLoadBucket(requestData.loadBucket)
            }
        }

        // Clears the last outcome so a response from an earlier load cannot be read as the result
        // of this request.
        loaded = false
        revenue = 0.0
        cpm = 0.0
        networkName = ""
        creativeId = ""
        errorMsg = ""
        errorCode = ""
    }

    /**
     * cpm is revenue scaled by 1000, so rev 0.002 gives cpm 2.0. When cid is not a valid string,
     * creativeId keeps its prior value, which setDataOnAdRequest has already cleared to "".
     */
    internal fun setDataOnAdLoadResponse(loadData: SdkAdUnitLoadData, curTimestamp: Long) {
        loaded = loadData.isLoaded
        if (loaded) {
            prevLoadTime = loadTime
            loadTime = curTimestamp

            revenue = loadData.rev
            cpm = loadData.rev * 1000
            networkName = loadData.network
            if (loadData.cid.isValidString()) {
                creativeId = loadData.cid
            }
            errorMsg = ""
            errorCode = ""
        }
        else {
            revenue = 0.0
            cpm = 0.0
            networkName = ""
            creativeId = ""
            errorMsg = loadData.errorMsg
            errorCode = loadData.errorCode
        }

        // Only successful loads move the shared load timestamps, so the time since the last load
        // ignores failures.
        when (adType) {
            "interstitial" -> {
                if (loaded) {
                    ItAdType.prevLoadTime = ItAdType.loadTime
                    ItAdType.loadTime = curTimestamp
                }
            }
            "rewarded_video" -> {
                if (loaded) {
                    RvAdType.prevLoadTime = RvAdType.loadTime
                    RvAdType.loadTime = curTimestamp
                }
            }
        }

        // retryCount is reset only on success. After a failure it keeps the attempt's count until
        // the next request overwrites it from requestData.
        if (loaded) {
            retryCount = 0
        }
        loadInProgress = false
    }

    /**
     * The show id is keyed on adPlacement, not adType. A placement string other than the three
     * known values leaves viewRequestId unchanged from before.
     */
    internal fun setDataOnAdViewRequest(viewRequestData: SdkAdUnitViewRequestData) {
        // on ad show request
        showMultiplier = viewRequestData.showMultiplier
        adPlacement = viewRequestData.placement
        when (adPlacement) {
            "banner" -> {
                BannerAdPlacement.requestNumOfDay++
                viewRequestId = "banner_${BannerAdPlacement.requestNumOfDay}"
            }
            "interstitial" -> {
                ItAdPlacement.requestNumOfDay++
                viewRequestId = "interstitial_${ItAdPlacement.requestNumOfDay}"
            }
            "rewarded_video" -> {
                RvAdPlacement.requestNumOfDay++
                viewRequestId = "rewarded_video_${RvAdPlacement.requestNumOfDay}"
            }
        }

        // A show request ends any pending load state for this unit.
        retryCount = 0
        loadInProgress = false
    }

    /**
     * lastAdCpm takes the cpm recorded by the latest successful load response. Banners have no
     * branch in either when, so they update only viewTime.
     */
    internal fun setDataOnAdView(curTimestamp: Long) {
        viewTime = curTimestamp
        when (adType) {
            "interstitial" -> {
                ItAdType.numAdsWatched++
                ItAdType.viewTime = curTimestamp
                ItAdType.lastAdCpm = cpm
            }
            "rewarded_video" -> {
                RvAdType.numAdsWatched++
                RvAdType.viewTime = curTimestamp
                RvAdType.lastAdCpm = cpm
            }
        }
        // Type and placement counters are updated independently, so one view can count under both.
        when (adPlacement) {
            "interstitial" -> {
                ItAdPlacement.numAdsWatched++
                ItAdPlacement.lastAdCpm = cpm
            }
            "rewarded_video" -> {
                RvAdPlacement.numAdsWatched++
                RvAdPlacement.lastAdCpm = cpm
            }
        }

        retryCount = 0
        loadInProgress = false
    }

    /**
     * Clears the same fields as setDataOnAdClose. Identity, timestamps and floor data survive, so
     * the "time from previous" values keep working on the next request.
     */
    internal fun setDataOnAdViewFail() {
        requestId = ""
        retryCount = 0
        loadInProgress = false
        loaded = false
        revenue = 0.0
        cpm = 0.0
        networkName = ""
        creativeId = ""
        errorMsg = ""
        errorCode = ""
        viewRequestId = ""
        showMultiplier = 1.0
        adPlacement = ""
        isClicked = false
        ilrdTime = 0L
    }

    internal fun setDataOnAdClick() {
        isClicked = true
    }

    internal fun setDataOnAdClose() {
        requestId = ""
        retryCount = 0
        loadInProgress = false
        loaded = false
        revenue = 0.0
        cpm = 0.0
        networkName = ""
        creativeId = ""
        errorMsg = ""
        errorCode = ""
        viewRequestId = ""
        showMultiplier = 1.0
        adPlacement = ""
        isClicked = false
        ilrdTime = 0L
    }

    /**
     * For example, prevRequestTime 0 gives "0"; prevRequestTime 100 with a current timestamp of
     * 160 gives "60". It measures from the request before the latest one, not from requestTime.
     */
    internal val timeFromPrevRequest: String
        get() = if (prevRequestTime > 0L) (CoroutineManager.platform.curTimestamp - prevRequestTime).toString() else "0"

    /**
     * Measures from the load before the latest successful one, because setDataOnAdLoadResponse
     * shifts loadTime into prevLoadTime.
     */
    internal val timeFromPrevLoad: String
        get() = if (prevLoadTime > 0L) (CoroutineManager.platform.curTimestamp - prevLoadTime).toString() else "0"

    /**
     * Banner and unknown types return "0" because only the interstitial and rewarded_video objects
     * keep per-bucket counts.
     */
    internal fun getAdTypeRequestNumByLoadBucket(loadBucket: Int): String {
        when (adType) {
            "interstitial" -> {
                return ItAdType.getRequestNumByLoadBucket(loadBucket).toString()
            }
            "rewarded_video" -> {
                return RvAdType.getRequestNumByLoadBucket(loadBucket).toString()
            }
        }
        return "0"
    }

    /**
     * Delegates the calculation to the shared type object; types other than interstitial and
     * rewarded_video report "0".
     */
    internal val adTypeTimeFromPreviousRequest: String
        get() = when (adType) {
            "interstitial" -> ItAdType.getTimeFromPreviousRequest().toString()
            "rewarded_video" -> RvAdType.getTimeFromPreviousRequest().toString()
            else -> "0"
        }

    internal val adTypeTimeBetweenPrevRequestAndCurRequest: String
        get() = when (adType) {
            "interstitial" -> ItAdType.getTimeBetweenPrevRequestAndCurRequest().toString()
            "rewarded_video" -> RvAdType.getTimeBetweenPrevRequestAndCurRequest().toString()
            else -> "0"
        }

    internal val adTypeTimeFromPreviousLoad: String
        get() = when (adType) {
            "interstitial" -> {
                ItAdType.getTimeFromPreviousLoad().toString()
            }
            "rewarded_video" -> {
                RvAdType.getTimeFromPreviousLoad().toString()
            }
            else -> "0"
        }

    /**
     * Both shared load timestamps change only on successful loads, so this is the gap between the
     * last two successful loads of this type.
     */
    internal val adTypeTimeBetweenPrevLoadAndCurLoad: String
        get() = when (adType) {
            "interstitial" -> {
                ItAdType.getTimeBetweenPrevLoadAndCurLoad().toString()
            }
            "rewarded_video" -> {
                RvAdType.getTimeBetweenPrevLoadAndCurLoad().toString()
            }
            else -> "0"
        }

    /**
     * Reads the shared view timestamp set by setDataOnAdView for any unit of the same type.
     */
    internal val adTypeTimeFromView: String
        get() = when (adType) {
            "interstitial" -> ItAdType.getTimeFromView().toString()
            "rewarded_video" -> RvAdType.getTimeFromView().toString()
            else -> "0"
        }

    /**
     * Reports whether the shared object's latest bucket differs from its previous one; other types
     * report "false".
     */
    internal val adTypeIsLoadBucketChanged: String
        get() = when (adType) {
            "interstitial" -> ItAdType.getIsLoadBucketChanged().toString()
            "rewarded_video" -> RvAdType.getIsLoadBucketChanged().toString()
            else -> "false"
        }

    /**
     * Returns a Double, unlike the string getters, and falls back to 0.0.
     */
    internal val adTypeLastAdShownCpm: Double
        get() = when (adType) {
            "interstitial" -> ItAdType.lastAdCpm
            "rewarded_video" -> RvAdType.lastAdCpm
            else -> 0.0
        }

    internal val adTypeNumAdsWatched: String
        get() = when (adType) {
            "interstitial" -> ItAdType.numAdsWatched.toString()
            "rewarded_video" -> RvAdType.numAdsWatched.toString()
            else -> "0"
        }

    /**
     * Keyed on this unit's adPlacement, which close and a show failure reset to "", so after those
     * it reports "0".
     */
    internal val adPlacementNumAdsWatched: String
        get() = when (adPlacement) {
            "interstitial" -> ItAdPlacement.numAdsWatched.toString()
            "rewarded_video" -> RvAdPlacement.numAdsWatched.toString()
            else -> "0"
        }

    /**
     * Sums both placement counters regardless of this unit's own placement. For example, 2
     * interstitial and 3 rewarded views give "5".
     */
    internal val adPlacementNumAdsWatchedOverall: String
        get() = (ItAdPlacement.numAdsWatched + RvAdPlacement.numAdsWatched).toString()

    /**
     * Falls back to 0.0 when adPlacement is empty or unknown.
     */
    internal val adPlacementLastAdShownCpm: Double
        get() = when (adPlacement) {
            "interstitial" -> ItAdPlacement.lastAdCpm
            "rewarded_video" -> RvAdPlacement.lastAdCpm
            else -> 0.0
        }
}
