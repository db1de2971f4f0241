/*
 * Manages AppLovin MAX rewarded ads for a fixed set of configured ad units. Per-unit state lives
 * in MediationAdUnit objects keyed by ad unit id, with a name-to-id index and one MaxRewardedAd
 * per id. init must run first: it creates and wires each MAX object and starts its first load, and
 * until then loads and shows return early. Loads skip units already loaded or loading, shows reset
 * unit state before calling showAd, and destroyAd swaps in a fresh MAX object and reloads. The
 * listener callbacks update unit state, retry failed loads with backoff, and time display-to-hide
 * to decide the reward passed through MediationBridge.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.AdLifecycleDataCapturer;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.mediation.features.adCaching.AdCaching;
import com.ads.sdk.ads.model.AdRequestInfo;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.ads.model.trackings.AdsTracker;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.user.User;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RewardedVideo {

    private final Activity activity;
    /**
     * Main store of unit state, keyed by ad unit id and kept in the constructor's list order, so
     * init creates objects in that order. After construction entries are only replaced, never
     * added, because updateAdUnitIdToAdUnitMap ignores unknown ids.
     */
    private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new LinkedHashMap<>();
    /**
     * Maps a unit name to its ad unit id. When names repeat, putIfAbsent keeps the first unit's
     * id.
     */
    private final Map<String, String> nameToAdUnitId = new LinkedHashMap<>();
    /**
     * Filled by createRewardedAdObject and re-filled by destroyAd. A missing entry makes load,
     * show and availability checks return early or false.
     */
    private final Map<String, MaxRewardedAd> adUnitIdToRewardedVideo = new LinkedHashMap<>();

    /**
     * This field and userRewarded are single values shared by every ad unit. The display callbacks
     * set them, and onAdHidden reads and then clears them.
     */
    private long videoStartTime;
    private boolean userRewarded;

    /**
     * Duplicate ids keep the first unit. For example, the list [A(id1,"rv"), B(id1,"rv2")] stores
     * only A under id1, yet both "rv" and "rv2" map to id1.
     */
    public RewardedVideo(Activity activity, List<MediationAdUnit> nativeRewardedVideoAdUnits) {
        this.activity = activity;
        for (int i = 0; i < nativeRewardedVideoAdUnits.size(); i++) {
            adUnitIdToAdUnit.putIfAbsent(nativeRewardedVideoAdUnits.get(i).getAdUnitId(), nativeRewardedVideoAdUnits.get(i));
            nameToAdUnitId.putIfAbsent(nativeRewardedVideoAdUnits.get(i).getAdUnitName(), nativeRewardedVideoAdUnits.get(i).getAdUnitId());
        }
    }

    public void init(ApplovinMediation applovinMediation) {
        // Create object based on ad unit ids
        createRewardedAdObject(applovinMediation);
    }

    private void createRewardedAdObject(ApplovinMediation applovinMediation) {
        // The MAX object must be stored before loadRewardedAd runs, since that method returns
        // early when it finds no object for the id.
        for (String maxRewardedAdUnitId : adUnitIdToAdUnit.keySet()) {
            MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(maxRewardedAdUnitId);
            if (mediationAdUnit != null) {
                AdsTracker.getInstance().addToAdUnitsInitialised(mediationAdUnit.getAdUnitName());
            }

            //noinspection CheckResult
            MaxRewardedAd maxRewardedAd = MaxRewardedAd.getInstance(maxRewardedAdUnitId, activity);

            // Listeners are wired before the first load so the load callbacks reach the mediation
            // layer.
            ApplovinMediation.wireListeners(maxRewardedAd, applovinMediation);

            adUnitIdToRewardedVideo.put(maxRewardedAdUnitId, maxRewardedAd);

            loadRewardedAd(maxRewardedAdUnitId, "session_start");
        }
    }

    private String getAdUnitIdForAdUnitName(String adUnitName) {
        if (!nameToAdUnitId.containsKey(adUnitName)) {
            return null;
        }

        return nameToAdUnitId.get(adUnitName);
    }

    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        String adUnitId = getAdUnitIdForAdUnitName(adUnitName);
        // An empty id is treated the same as an unknown name.
        if (adUnitId == null || adUnitId.equals("")) {
            return null;
        }

        return adUnitIdToAdUnit.get(adUnitId);
    }

    public MediationAdUnit getAdUnitForAdUnitId(String adUnitId) {
        if (!adUnitIdToAdUnit.containsKey(adUnitId)) {
            return null;
        }

        return adUnitIdToAdUnit.get(adUnitId);
    }

    /**
     * Replace-only: for an id not set at construction the call does nothing, so the map never
     * grows.
     */
    public void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit mediationAdUnit) {
        if (!adUnitIdToAdUnit.containsKey(adUnitId)) {
            return;
        }
        adUnitIdToAdUnit.put(adUnitId, mediationAdUnit);
    }

    public List<String> getAllAdUnitNames() {
        // Returns a copy, so callers can change the list without touching the index.
        return new ArrayList<>(nameToAdUnitId.keySet());
    }

    public List<MediationAdUnit> getAllAdUnits() {
        return new ArrayList<>(adUnitIdToAdUnit.values());
    }

    /**
     * The guards run in order: unknown unit, already loaded, load in progress, then no MAX object.
     * Any of these ends the call without a request. Otherwise the unit is marked in progress
     * before loadAd, so repeat calls return early until a load callback clears the flag.
     */
    public void loadRewardedAd(String adUnitId, String loadReason) {
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        if (mediationAdUnit.isAdLoaded()) {
            Logger.d("MireVikSDK", "Mediation: Rewarded Video: Max: loadRewardedAd: ad is loaded for adUnitId: " + mediationAdUnit.getAdUnitId());
            return;
        }

        if (mediationAdUnit.isAdLoadInProgress()) {
            Logger.d("MireVikSDK", "Mediation: Rewarded Video: Max: loadRewardedAd: ad load is in progress for adUnitId: " + mediationAdUnit.getAdUnitId());
            return;
        }

        MaxRewardedAd maxRewardedAd = adUnitIdToRewardedVideo.get(adUnitId);
        if (maxRewardedAd == null) {
            Logger.d("MireVikSDK", "Mediation: Rewarded Video: Max: loadRewardedAd: invalid max object for adUnitId: " + mediationAdUnit.getAdUnitId());
            return;
        }

        mediationAdUnit.setShowMultiplier(1.0);
        mediationAdUnit.setAdLoaded(false);
        mediationAdUnit.setAdLoadInProgress(true);
        mediationAdUnit.setRevenue(0.0);

        updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(), mediationAdUnit);

        // Adding to reqInfo
        if (AdCaching.getInstance().getAdCachingIsItAdTypeOnForItPlacement()) {
            AdRequestInfo adRequestInfo = new AdRequestInfo();
            adRequestInfo.aT = "rewarded_video";
            adRequestInfo.loadBucket = AdCaching.getInstance().getItAdPlacementLoadBucket();
            adRequestInfo.floor = 0.0;

            Mediation.getInstance().getMediationBridgeInstance().trackRequestInfoForAdUnitName(mediationAdUnit.getAdUnitName(), adRequestInfo);
        }

        // The request is deferred only when the reason is "ad_destroy" and the wait read from
        // nextLoadDetails.second.first is positive. A wait of 5 posts the load after 5000 ms on
        // the main thread. The unit is already marked in progress, so other load calls return
        // early during the wait.
        if (AdCaching.getInstance().getAdCachingIsItAndRvAdTypeOnForItPlacement()) {
            final Pair<Double, Pair<Integer, Integer>> nextLoadDetails = AdCaching.getInstance().getFloorAndTimeToRequestForAdType("rewarded_video", mediationAdUnit.getRetryAttempt(), loadReason);
            if (loadReason.equals("ad_destroy")) {
                final int waitTimeInSec = nextLoadDetails.second.first;
                if (waitTimeInSec > 0) {
                    AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), true, false, false, false, false);
                    Logger.d("MireVikSDK", "Mediation: Interstitial: Max: loadRewardedAd: load call done for: " + mediationAdUnit.getAdUnitId() + " " + mediationAdUnit.getAdUnitName() + " " + waitTimeInSec);

                    // Captured here only as we are going to wait for sometime and activities can change in the mean time
                    final int numAdsReadyCapturedHere = Mediation.getInstance().getMediationBridgeInstance().getNumAdsLoadedForRvAdPlacement();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        AdLifecycleDataCapturer.captureDataOnLoadRequest(mediationAdUnit, mediationAdUnit.getRetryAttempt(), -1, -1, false, 0d, 0d, numAdsReadyCapturedHere);
                        maxRewardedAd.loadAd();
                    }, TimeUnit.SECONDS.toMillis(waitTimeInSec));
                    return;
                }
            }
        }

        // Immediate path. The ready-ad count is read right before the request, unlike the deferred
        // path.
        AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), true, false, false, false, false);

        final int numAdsReadyCapturedHere = Mediation.getInstance().getMediationBridgeInstance().getNumAdsLoadedForRvAdPlacement();
        AdLifecycleDataCapturer.captureDataOnLoadRequest(mediationAdUnit, mediationAdUnit.getRetryAttempt(), -1, -1, false, 0d, 0d, numAdsReadyCapturedHere);
        maxRewardedAd.loadAd();
        Logger.d("MireVikSDK", "Mediation: Rewarded Video: Max: loadRewardedAd: load call done for: " + mediationAdUnit.getAdUnitId() + " " + mediationAdUnit.getAdUnitName());
    }

    /**
     * Returns true as soon as showAd is called. Readiness comes from MAX isReady, not the unit's
     * loaded flag. The unit is reset (not loaded, not loading, retry 0, revenue 0) so a later load
     * request is accepted.
     */
    public boolean showAnyRewardedAd(String adUnitName, String source) {
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
        if (mediationAdUnit == null) {
            return false;
        }

        if (isAnyRewardedAdAvailable(mediationAdUnit.getAdUnitName())) {
            MaxRewardedAd maxRewardedAd = adUnitIdToRewardedVideo.get(mediationAdUnit.getAdUnitId());
            if (maxRewardedAd == null) {
                return false;
            }

            // An "interstitial" source takes the multiplier from AdCaching; any other source uses
            // 1.0.
            if (source.equals("interstitial")) {
                mediationAdUnit.setShowMultiplier(AdCaching.getInstance().getAdCachingRvAdTypeMultiplierForItPlacement());
            } else {
                mediationAdUnit.setShowMultiplier(1.0);
            }

            mediationAdUnit.setAdLoaded(false);
            mediationAdUnit.setAdLoadInProgress(false);
            mediationAdUnit.setRetryAttempt(0);
            mediationAdUnit.setRevenue(0.0);
            // The ad id joins user id, source and timestamp with '@'.
            mediationAdUnit.setAdId(User.getInstance().userData.userId + "@" + source + "@" + Util.getCurrentTimeStamp());

            updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(), mediationAdUnit);

            AdLifecycleDataCapturer.captureDataOnViewRequest(mediationAdUnit, mediationAdUnit.getShowMultiplier(), source);

            maxRewardedAd.showAd(mediationAdUnit.getAdUnitName(), activity);
            Logger.d("MireVikSDK", "Mediation: Rewarded Video: Max: showAnyRewardedAd: show call done for: " + mediationAdUnit.getAdUnitId() + " " + mediationAdUnit.getAdUnitName());
            return true;
        }

        return false;
    }

    public boolean isAnyRewardedAdAvailable(String adUnitName) {
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
        if (mediationAdUnit == null) {
            return false;
        }

        MaxRewardedAd maxRewardedAd = adUnitIdToRewardedVideo.get(mediationAdUnit.getAdUnitId());
        if (maxRewardedAd == null) {
            return false;
        }

        // Availability depends only on the MAX object being ready.
        return maxRewardedAd.isReady();
    }

    /**
     * Acts only on a unit that is loaded and not loading; otherwise, or with no MAX object, it
     * returns false and changes nothing. It then clears the unit state, destroys the old object
     * and asks MaxRewardedAd.getInstance again. The result is rewired, stored under the same id
     * and reloaded with reason "ad_destroy", which may defer the request.
     */
    public boolean destroyAd(MediationAdUnit mediationAdUnit, ApplovinMediation applovinMediation) {
        if (mediationAdUnit.isAdLoadInProgress() || !mediationAdUnit.isAdLoaded()) {
            return false;
        }

        String adUnitId = mediationAdUnit.getAdUnitId();
        MaxRewardedAd maxRewardedAd = adUnitIdToRewardedVideo.get(adUnitId);
        if (maxRewardedAd == null) {
            return false;
        }

        mediationAdUnit.setAdLoaded(false);
        mediationAdUnit.setRetryAttempt(0);
        mediationAdUnit.setRevenue(0.0);
        updateAdUnitIdToAdUnitMap(adUnitId, mediationAdUnit);

        maxRewardedAd.destroy();
        Logger.d("MireVikSDK", "AdCaching: destroyAd: rewarded video done: " + mediationAdUnit.getAdUnitName());

        //noinspection CheckResult
        maxRewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);

        ApplovinMediation.wireListeners(maxRewardedAd, applovinMediation);

        adUnitIdToRewardedVideo.put(adUnitId, maxRewardedAd);

        loadRewardedAd(adUnitId, "ad_destroy");
        return true;
    }

    /**
     * Marks the unit ready, records load time, revenue and network, and resets the retry count.
     */
    public void onAdLoaded(MaxAd ad, MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        mediationAdUnit.setAdLoaded(true);
        mediationAdUnit.setAdLoadInProgress(false);
        mediationAdUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        mediationAdUnit.setRetryAttempt(0);
        mediationAdUnit.setRevenue(ad.getRevenue());
        mediationAdUnit.setNetworkName(ad.getNetworkName());
        updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(), mediationAdUnit);
    }

    public void onAdLoadFailed(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        mediationAdUnit.setAdLoaded(false);
        mediationAdUnit.setAdLoadInProgress(false);
        // The count is incremented before the delay is computed. The first failure waits 2^1 = 2
        // s, then 4, 8, 16, 32, and every attempt from 6 on waits 64 s.
        mediationAdUnit.incRetryAttempt();
        mediationAdUnit.setRevenue(0.0);
        updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(), mediationAdUnit);

        // Exponential backoff, capped at 2^6 seconds
        final long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mediationAdUnit.getRetryAttempt())));
        // The retry goes through loadRewardedAd with reason "ad_load_fail", so it is skipped if
        // the unit is loaded or loading by then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> loadRewardedAd(mediationAdUnit.getAdUnitId(), "ad_load_fail"), delayMillis);
    }

    /**
     * Clicks are only forwarded; unit state is untouched.
     */
    public void onAdClicked(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onVideoAdClicked);
    }

    public void onAdDisplayed(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onVideoAdDisplayed);

        // The start time is recorded and the reward flag cleared for the ad now on screen.
        videoStartTime = Util.getCurrentTimeStamp();
        userRewarded = false;
    }

    public void onAdDisplayFailed(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onVideoAdDisplayFailed);

        // A failed display clears both shared values so a later hide does not use stale data.
        videoStartTime = 0;
        userRewarded = false;
    }

    public void onAdHidden(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        // The reward is computed before the shared fields are reset below. Clearing them first
        // would lose userRewarded and the start time.
        boolean rewarded = mediationAdUnit.getMediationAdType().equals("interstitial")   // Forced true as the adUnit is defined as an interstitial
                || userRewarded || (Util.getCurrentTimeStamp() - videoStartTime) > 15;   // Video watched for more than 15 secs
        videoStartTime = 0;
        userRewarded = false;

        MediationBridge.forwardUnityEvent(() -> mediationCallbacks.onVideoAdHidden(rewarded));
    }

    public void onUserRewarded(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        // Only records the reward; the host hears about it through onAdHidden's flag, not from
        // here.
        userRewarded = true;
    }
}
