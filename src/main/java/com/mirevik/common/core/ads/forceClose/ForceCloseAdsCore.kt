/*
 * Closes a displayed ad programmatically once a configured number of seconds has passed, provided
 * the user has not clicked it and any required reward wait is over. initialise runs its gates
 * once: a config switch, an experiment variant, loading the runtimes and a cohort check. Only when
 * all of them pass does checkEligibility set featureOn, which every later handler reads first.
 * onAdViewed stores the ad's details and starts one or two delayed jobs on scopeDefault; each job
 * sets its own flag and calls forceCloseAd, which closes the ad only when all four state flags
 * agree. onAdHidden cancels the pending jobs and clears the state shared by these coroutines,
 * ready for the next ad.
 */
package com.mirevik.common.core.ads.forceClose

import com.mirevik.common.client.ads.forceClose.ForceCloseIlrdTrackingData
import com.mirevik.common.core.ads.AdsConstants
import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.coroutines.Bridge
import com.mirevik.common.supplemental.experiment.ExperimentManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ForceCloseAdsCore {
    /**
     * Set on the first call to initialise even if that call stops at a later gate, so
     * initialisation is never retried.
     */
    @Volatile private var initDone = false
    /**
     * Only checkEligibility sets this to true; while it is false, every lookup returns its
     * disabled value and every event handler returns early.
     */
    @Volatile var featureOn = false

    /**
     * These four flags form the gate in forceCloseAd: an ad is closed only while it is being
     * viewed, has not been clicked, and has both its reward approved and its close time over;
     * onAdHidden resets all four.
     */
    private var isAdCurrentlyViewing = false
    private var isAdClickedOn = false
    private var grantApproved = false
    private var forceCloseTimeOver = false

    /**
     * Cleared at the start of each onAdViewed and set only after the platform confirms a forced
     * close; onAdHidden leaves it unchanged.
     */
    internal var forceCloseDone = false

    /**
     * The jobs are kept so that onAdHidden can cancel timers that are still pending.
     */
    private var onForceGrantRewardScheduler: Job? = null
    private var onForceCloseTimerOverScheduler: Job? = null

    /**
     * Each entry has the adType + '_' + adPlacement form that getForceCloseTime and
     * getIsNetworkOptedOutForForceClose use as map keys.
     */
    internal val adPlacementsByIndex = listOf(
        "interstitial_interstitial",
        "interstitial_rewarded_video",
        "rewarded_video_interstitial",
        "rewarded_video_rewarded_video",
    )

    /**
     * A snapshot of the current ad, taken by onAdViewed and reported by forceCloseAd's tracking
     * event; onAdHidden clears it.
     */
    private var trackAdViewedAt = 0L
    private var trackAdType = ""
    private var trackAdPlacement = ""
    private var trackNetworkName = ""
    private var trackAdId = ""

    internal fun initialise() {
        // The inner if both reads and sets initDone: the first call flips it to true and carries
        // on, and every later call returns at once.
        if(
            if (initDone) {
                true
            } else {
                initDone = true
                false
            }) return

        if(!Constants.getIsForceCloseAdsEnabled())
            return

        // A variant of 0 means no variant was chosen, so the method returns and featureOn stays
        // false; it also returns if loadRuntimes reports failure.
        val experimentID = ExperimentManager.getChosenVariant("force_close_ads")

        if(experimentID != 0) {
            if(!ForceCloseAdsRuntimes.loadRuntimes(experimentID)) {
                return
            }
        } else
            return

        checkEligibility()
    }

    private fun checkEligibility() {
        try {
            // If the cohort check fails, featureOn stays false, so the feature is off for the
            // session.
            if(!ForceCloseAdsRuntimes.isUserCohortEligible()) {
                if (Util.shouldLog()) {
                    platformLog(
                        "MireVikSDK: Kmp: ForceCloseAds.Core: checkEligibility: min cohort is not satisfied: " + User.calendarDay
                    )
                }

                return
            }

            // featureOn is set before the tracking step, so an exception while tracking does not
            // turn the feature back off.
            featureOn = true

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: checkEligibility: is eligible")
            }

            if(ForceCloseAdsRuntimes.shouldFireTracking()) {
                val tracker = TrackerShared()
                tracker.parent = "feature"
                tracker.s1 = "admon_force_close"
                tracker.s2 = "feature_on"
                // s3 is the payer flag and the calendar day joined by '@'.
                tracker.s3 = User.isPayer.toString() + "@" + User.calendarDay
                TrackController.updateInPendingTracking(tracker.getString())
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: checkEligibility: exception: $e")
        }
    }

    /**
     * Returns the close delay in seconds (onAdViewed multiplies it by 1000) for keys such as
     * "rewarded_video_interstitial". It returns -1 when the feature is off, the key is absent, the
     * stored value is null or an exception is thrown.
     */
    internal fun getForceCloseTime(adType: String, adPlacement: String): Int {
        try {
            if (!featureOn)
                return -1

            if (ForceCloseAdsRuntimes.forceCloseTimes.containsKey(adType + '_'.toString() + adPlacement))
                return ForceCloseAdsRuntimes.forceCloseTimes[adType + '_'.toString() + adPlacement] ?: -1
        } catch(e: Exception) {
            platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: getForceCloseTime: exception: $e")
        }

        return -1
    }

    /**
     * An invalid network abbreviation counts as opted out before the feature check, while a
     * disabled feature reports false. Example: with opt-out list [a] and opt-in list [b, c],
     * network a gives true from the first list, d gives true from the second, and b gives false.
     */
    internal fun getIsNetworkOptedOutForForceClose(adType: String, adPlacement: String, abbrNetworkName: String?): Boolean {
        var ret = false

        if(!abbrNetworkName.isValidString())
            return true

        try {
            if (!featureOn)
                return false

            val key = adType + '_'.toString() + adPlacement

            ForceCloseAdsRuntimes.optedOutNetworks[key].apply {
                if(this != null) {
                    if(this.contains(abbrNetworkName!!))
                        return true
                }
            }

            // When an opt-in list is set, any network missing from it is treated as opted out
            ForceCloseAdsRuntimes.optedInNetworks[key].apply {
                if(!this.isNullOrEmpty()) {
                    if(!this.contains(abbrNetworkName!!))
                        return true
                }
            }

        } catch(e: Exception) {
            platformLog(
                "MireVikSDK: Kmp: ForceCloseAds.Core: getIsNetworkOptedOutForForceClose: " +
                        "exception: $e"
            )
        }

        return ret
    }

    /**
     * The callback form of the lookup: the first lambda builds the result, and the last lambda
     * also yields the disabled value (false, -1).
     */
    internal fun getForceCloseIlrdTrackingData(adType: String, adPlacement: String, networkName: String, callback: (ForceCloseIlrdTrackingData) -> Unit) {
        Bridge.launch(
            {
                // The network name is mapped to its abbreviation first; a lookup that yields null
                // or an invalid string makes the network count as opted out, giving (false, -1).
                val isNetworkOptedOutForForceClose: Boolean = getIsNetworkOptedOutForForceClose(adType, adPlacement, AdsConstants.NETWORK_NAMES[networkName])
                val forceCloseTime: Int = getForceCloseTime(adType, adPlacement)

                if(featureOn && !isNetworkOptedOutForForceClose && forceCloseTime != -1) {
                    ForceCloseIlrdTrackingData(true, forceCloseTime)
                } else {
                    ForceCloseIlrdTrackingData(false, -1)
                }
            },
            callback,
            {
                ForceCloseIlrdTrackingData(false, -1)
            }
        )
    }

    /**
     * Encodes the same decision as a string: for example "true_30" for a 30-second close, or
     * "false_-1" when force close does not apply or an exception is thrown.
     */
    internal suspend fun getForceCloseTrackingData(adType: String, adPlacement: String, networkName: String): String {
        return withContext(CoroutineManager.scopeFeatures.coroutineContext) {
            try {
                val isNetworkOptedOutForForceClose: Boolean = getIsNetworkOptedOutForForceClose(adType, adPlacement, AdsConstants.NETWORK_NAMES[networkName])
                val forceCloseTime: Int = getForceCloseTime(adType, adPlacement)

                if(featureOn && !isNetworkOptedOutForForceClose && forceCloseTime != -1) {
                    "true_$forceCloseTime"
                } else {
                    "false_-1"
                }
            }
            catch(e: Exception) {
                platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: getForceCloseTrackingData: exception: $e")
                "false_-1"
            }
        }
    }

    internal fun onAdViewed(adType: String, adPlacement: String, networkName: String, adId: String) {
        CoroutineManager.scopeFeatures.launch {
            try {
                // Both fields are set before the featureOn check, so every new ad clears the
                // previous close result and marks an ad as being viewed.
                forceCloseDone = false
                isAdCurrentlyViewing = true

                if (!featureOn)
                    return@launch

                if (Util.shouldLog()) {
                    platformLog(
                        "MireVikSDK: Kmp: ForceCloseAds.Core: onAdViewed: ad data: $adType $adPlacement $networkName ${AdsConstants.NETWORK_NAMES[networkName]}"
                    )
                }

                val isNetworkOptedOutForForceClose: Boolean = getIsNetworkOptedOutForForceClose(adType, adPlacement, AdsConstants.NETWORK_NAMES[networkName])

                if(isNetworkOptedOutForForceClose)
                    return@launch

                val forceCloseTime = getForceCloseTime(adType, adPlacement)

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onAdViewed: forceCloseTime: $forceCloseTime")
                }

                if(forceCloseTime == -1)
                    return@launch

                // Only a rewarded video shown in a rewarded video placement has to wait before the reward is granted
                val isForceGrantRewardReq = adType == "rewarded_video" && adPlacement == "rewarded_video"

                trackAdType = adType
                trackAdPlacement = adPlacement
                trackNetworkName = networkName
                trackAdId = adId

                // The start time for the elapsed value that forceCloseAd reports in s6.
                trackAdViewedAt = CoroutineManager.platform.curTimestamp

                // Other ad and placement pairs approve the reward at once, so only the close timer
                // gates them.
                if(isForceGrantRewardReq) {
                    onForceGrantRewardScheduler = CoroutineManager.scopeDefault.launch {
                        delay(15000)
                        onForceGrantReward()
                    }
                } else {
                    grantApproved = true
                }

                onForceCloseTimerOverScheduler = CoroutineManager.scopeDefault.launch {
                    // For example, a forceCloseTime of 30 waits 30000 ms before the close attempt.
                    delay(1000L * forceCloseTime)
                    onForceCloseTimerOver()
                }
            } catch(e: Exception) {
                platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onAdViewed: exception: $e")
            }
        }
    }

    /**
     * Whichever of this job and the close timer finishes second performs the close. Example: with
     * a 10-second close time in a rewarded_video_rewarded_video case, the timer fires at 10 s but
     * grantApproved is still false, so nothing happens; at 15 s this sets it and the ad closes.
     */
    internal fun onForceGrantReward() {
        CoroutineManager.scopeFeatures.launch {
            try {
                if (!featureOn)
                    return@launch

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onForceGrantReward")
                }

                grantApproved = true

                forceCloseAd()
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onForceGrantReward: exception: $e")
            }
        }
    }

    internal fun onForceCloseTimerOver() {
        CoroutineManager.scopeFeatures.launch {
            try {
                if (!featureOn)
                    return@launch

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onForceCloseTimerOver")
                }

                forceCloseTimeOver = true

                forceCloseAd()
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onForceCloseTimerOver: exception: $e")
            }
        }
    }

    /**
     * A click blocks every later forced close of this ad until onAdHidden clears the flag.
     */
    internal fun onAdClicked() {
        CoroutineManager.scopeFeatures.launch {
            try {
                if (!featureOn)
                    return@launch

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onAdClicked")
                }

                isAdClickedOn = true
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onAdClicked: exception: $e")
            }
        }
    }

    private fun forceCloseAd() {
        CoroutineManager.scopeFeatures.launch {
            if (!featureOn)
                return@launch

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: forceCloseAd: $isAdClickedOn $grantApproved $forceCloseTimeOver $isAdCurrentlyViewing")
            }

            // Every condition must hold when this runs; a handler that finds the gate closed does
            // nothing, and a later handler tries again.
            if(isAdClickedOn || !grantApproved || !forceCloseTimeOver || !isAdCurrentlyViewing)
                return@launch

            try {
                val isAdClosed = CoroutineManager.platform.forceCloseAd()

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: forceCloseAd: platform.forceCloseAd() returned $isAdClosed")
                }

                // The platform result is compared with true, so a false or null result leaves
                // forceCloseDone unset and skips the notification and tracking.
                if(isAdClosed == true) {
                    forceCloseDone = true
                    // The platform is told that the close is done only after forceCloseAd has
                    // reported success.
                    CoroutineManager.platform.forceCloseAdDone()

                    if(ForceCloseAdsRuntimes.shouldFireTracking()) {
                        val tracker = TrackerShared()
                        tracker.parent = "feature"
                        tracker.s1 = "admon_force_close"
                        tracker.s2 = "force_close_ad_done"
                        tracker.s3 = trackAdPlacement
                        tracker.s4 = "$trackAdType@$trackNetworkName"
                        // s5 looks up the configured time again from the stored type and
                        // placement. s6 is the time elapsed since onAdViewed, in the units of the
                        // platform timestamp.
                        tracker.s5 = getForceCloseTime(trackAdType, trackAdPlacement).toString()
                        tracker.s6 = (CoroutineManager.platform.curTimestamp - trackAdViewedAt).toString()
                        tracker.s7 = trackAdId
                        TrackController.updateInPendingTracking(tracker.getString())
                    }
                }

            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: forceCloseAd: exception: $e")
            }
        }
    }

    internal fun onAdHidden() {
        CoroutineManager.scopeFeatures.launch {
            if (!featureOn)
                return@launch

            try {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onAdHidden")
                }

                // Cancelling the jobs stops a pending reward or close timer from acting after the
                // ad has been hidden; when featureOn is false the method returns before this point
                // and nothing is reset.
                onForceGrantRewardScheduler?.cancel()
                onForceCloseTimerOverScheduler?.cancel()

                isAdClickedOn = false
                isAdCurrentlyViewing = false
                grantApproved = false
                forceCloseTimeOver = false
                trackAdType = ""
                trackAdPlacement = ""
                trackNetworkName = ""
                trackAdId = ""
                trackAdViewedAt = 0
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: ForceCloseAds.Core: onAdHidden: exception: $e")
            }
        }
    }
}
