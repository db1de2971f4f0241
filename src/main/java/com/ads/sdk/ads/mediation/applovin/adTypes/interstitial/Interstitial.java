/*
 * Manages AppLovin MAX interstitial ads for a fixed list of mediation ad units, reachable both by
 * ad unit id and by unit name. Initialisation creates one MaxInterstitialAd per unit, wires it to
 * the shared ApplovinMediation listeners and starts loading it, either all at once or staggered
 * when ad caching is on for this ad type. Each MediationAdUnit holds the load state (loaded, in
 * progress, retry count, revenue). Loading, showing, destroying and the SDK callbacks read and
 * update that state, and it decides whether a new load may start. With caching on, AdCaching
 * supplies floors and delays for loads; with it off, failed loads retry with exponential backoff.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.interstitial;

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
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Interstitial {
    private final Activity activity;
    /**
     * Insertion-ordered, so units are created, and in staggered mode delayed, in the order of the
     * constructor list. Its key set is fixed after construction because updateAdUnitIdToAdUnitMap
     * only replaces existing keys.
     */
    private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new LinkedHashMap<>();
    /**
     * The public show and availability calls take a unit name, so they go through this map first
     * to find the id.
     */
    private final Map<String, String> nameToAdUnitId = new LinkedHashMap<>();
    /**
     * Empty until init runs, or until each staggered task fires. Loads and shows for an id with no
     * entry here return early, and destroyAd replaces an entry with a new object.
     */
    private final Map<String, MaxInterstitialAd> adUnitIdToInterstitial = new LinkedHashMap<>();

    public Interstitial(Activity activity, List<MediationAdUnit> adUnits) {
        this.activity = activity;
        for (int i = 0; i < adUnits.size(); i++) {
            // putIfAbsent keeps the first unit for a repeated id. A repeated name keeps its first
            // id, so a second unit sharing that name still gets its own id entry and ad object but
            // cannot be reached by name.
            adUnitIdToAdUnit.putIfAbsent(adUnits.get(i).getAdUnitId(), adUnits.get(i));
            nameToAdUnitId.putIfAbsent(adUnits.get(i).getAdUnitName(), adUnits.get(i).getAdUnitId());
        }
    }

    public void init(ApplovinMediation applovinMediationInstance) {
        // The same flag also chooses AdCaching-driven floors and delays in loadInterstitialAd and
        // onAdLoadFailed.
        if (AdCaching.getInstance().getAdCachingIsItAdTypeOnForItPlacement()) {
            createInterstitialAdObjectWithDelay(applovinMediationInstance);
        } else {
            createInterstitialAdObject(applovinMediationInstance);
        }
    }

    private void createInterstitialAdObject(ApplovinMediation applovinMediationInstance) {
        Iterator<String> it = adUnitIdToAdUnit.keySet().iterator();
        while (it.hasNext()) {
            String adUnitId = it.next();

            MediationAdUnit currentAdUnit = getAdUnitForAdUnitId(adUnitId);
            if (currentAdUnit != null) {
                AdsTracker.getInstance().addToAdUnitsInitialised(currentAdUnit.getAdUnitName());
            }

            MaxInterstitialAd currentInterstitial = new MaxInterstitialAd(adUnitId, activity);
            // Listeners are attached before the first load below so its result callbacks are not
            // missed.
            ApplovinMediation.wireListeners(currentInterstitial, applovinMediationInstance);
            adUnitIdToInterstitial.put(adUnitId, currentInterstitial);

            // The object must already be stored in adUnitIdToInterstitial, since
            // loadInterstitialAd looks it up there and returns early otherwise.
            loadInterstitialAd(adUnitId, "session_start");
        }
    }

    private void createInterstitialAdObjectWithDelay(ApplovinMediation applovinMediationInstance) {
        List<String> adUnitIdList = new ArrayList<>(adUnitIdToAdUnit.keySet());
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Ad units are initialised 15 seconds apart, on the main thread
        for (int i = 0; i < adUnitIdList.size(); i++) {
            String adUnitId = adUnitIdList.get(i);

            // The delay is i * 15 seconds, so three units start at 0, 15 and 30 seconds, and even
            // the first runs as a posted task rather than inline. Until a unit's task runs,
            // loadInterstitialAd for it returns early because no ad object is stored.
            mainHandler.postDelayed(() -> {
                MediationAdUnit currentAdUnit = getAdUnitForAdUnitId(adUnitId);
                if (currentAdUnit != null) {
                    AdsTracker.getInstance().addToAdUnitsInitialised(currentAdUnit.getAdUnitName());
                }

                MaxInterstitialAd currentInterstitial = new MaxInterstitialAd(adUnitId, activity);
                ApplovinMediation.wireListeners(currentInterstitial, applovinMediationInstance);
                adUnitIdToInterstitial.put(adUnitId, currentInterstitial);

                loadInterstitialAd(adUnitId, "session_start");
            }, TimeUnit.SECONDS.toMillis(i * 15L));
        }
    }

    private String getAdUnitIdForAdUnitName(String adUnitName) {
        if (nameToAdUnitId.containsKey(adUnitName)) {
            return nameToAdUnitId.get(adUnitName);
        }
        return null;
    }

    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        String adUnitId = getAdUnitIdForAdUnitName(adUnitName);
        // An unknown name yields null here, and an empty stored id is treated the same way.
        if (adUnitId == null || adUnitId.equals("")) {
            return null;
        }
        return adUnitIdToAdUnit.get(adUnitId);
    }

    public MediationAdUnit getAdUnitForAdUnitId(String adUnitId) {
        if (adUnitIdToAdUnit.containsKey(adUnitId)) {
            return adUnitIdToAdUnit.get(adUnitId);
        }
        return null;
    }

    public void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit adUnitObject) {
        // An id not known from the constructor is ignored, so the set of ids never grows.
        if (!adUnitIdToAdUnit.containsKey(adUnitId)){
            return;
        }
        adUnitIdToAdUnit.put(adUnitId, adUnitObject);
    }

    public List<String> getAllAdUnitNames() {
        // Returns a new list in insertion order, so changes by the caller do not touch the map.
        return new ArrayList<>(nameToAdUnitId.keySet());
    }

    public List<MediationAdUnit> getAllAdUnits() {
        return new ArrayList<>(adUnitIdToAdUnit.values());
    }

    /**
     * whereFrom names the trigger (session_start, ad_close, ad_view_fail, ad_destroy or
     * ad_load_fail). With caching on, it picks which parts of the AdCaching timing are used.
     */
    public void loadInterstitialAd(String adUnitId, String whereFrom) {
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            return;
        }

        // These three guards make repeated calls harmless. A unit that is loaded, has a pending
        // load (including one waiting out a delay below), or has no ad object yet is left alone.
        if (adUnit.isAdLoaded()) {
            Logger.d("MireVikSDK", "Mediation: Interstitial: Max: loadInterstitialAd: ad is loaded for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        if (adUnit.isAdLoadInProgress()) {
            Logger.d("MireVikSDK", "Mediation: Interstitial: Max: loadInterstitialAd: ad load is in progress for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        MaxInterstitialAd interstitialAd = adUnitIdToInterstitial.get(adUnitId);
        if (interstitialAd == null) {
            Logger.d("MireVikSDK", "Mediation: Interstitial: Max: loadInterstitialAd: invalid max object for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        adUnit.setShowMultiplier(1.0);
        adUnit.setAdLoaded(false);
        // Marked in progress before any delay, so calls made while a delayed load is waiting are
        // rejected by the guard above.
        adUnit.setAdLoadInProgress(true);
        adUnit.setRevenue(0.0);

        double floor = 0.0;
        int delayInSeconds = 0;
        int retryAttempt = 0;

        if (AdCaching.getInstance().getAdCachingIsItAdTypeOnForItPlacement()) {
            // The pair holds a floor plus (delay in seconds, next retry attempt), computed from
            // the unit's current retry count and the trigger.
            Pair<Double, Pair<Integer, Integer>> floorTiming = AdCaching.getInstance().getFloorAndTimeToRequestForAdType("interstitial", adUnit.getRetryAttempt(), whereFrom);

            // Only ad_load_fail carries the retry count forward. The other triggers leave
            // retryAttempt at 0, so setRetryAttempt below resets it. session_start ignores the
            // returned delay and loads at once, and an unlisted trigger keeps floor 0.0 and delay
            // 0.
            switch (whereFrom) {
                case "ad_close":
                case "ad_view_fail":
                case "ad_destroy":
                    floor = floorTiming.first;
                    delayInSeconds = floorTiming.second.first;
                    break;
                case "ad_load_fail":
                    floor = floorTiming.first;
                    delayInSeconds = floorTiming.second.first;
                    retryAttempt = floorTiming.second.second;
                    break;
                case "session_start":
                    floor = floorTiming.first;
                    delayInSeconds = 0;
                    break;
            }
            adUnit.setRetryAttempt(retryAttempt);

            // -1.0 means no floor is to be set
            if (floor != -1.0) {
                // The floor is formatted with Locale.US to two decimals, so 1.234 becomes "1.23"
                // with a dot whatever the device locale.
                interstitialAd.setExtraParameter("jC7Fp", String.format(Locale.US,"%.2f", floor));
                // Whenever a floor is applied, this also sets the SDK-wide disable_b2b_ad_unit_ids
                // setting to this unit's id.
                AppLovinSdk.getInstance(activity).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", adUnit.getAdUnitId());
                Logger.d("MireVikSDK", "Mediation: Interstitial: Max: loadInterstitialAd: floor set: " + adUnit.getAdUnitName() + " " + String.format(Locale.US,"%.2f", floor));
            } else {
                interstitialAd.setExtraParameter("jC7Fp", "0.0");
            }

            AdRequestInfo adRequestInfo = new AdRequestInfo();
            adRequestInfo.aT = "interstitial";
            adRequestInfo.loadBucket = AdCaching.getInstance().getItAdPlacementLoadBucket();
            adRequestInfo.floor = floor;
            // The request info is reported for every caching-mode load, whether delayed or not.
            Mediation.getInstance().getMediationBridgeInstance().trackRequestInfoForAdUnitName(adUnit.getAdUnitName(), adRequestInfo);

            if (delayInSeconds > 0) {
                updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
                AdsTracker.getInstance().updateFullScreenAdUnitsData(adUnit.getAdUnitName(), true, false, false, false, false);

                // Values are copied into effectively final locals for the lambda. The bucket and
                // multipliers are read now, at request time, not when the timer fires.
                int finalDelayInSeconds = delayInSeconds;
                boolean isFloorSet = floor != -1.0;
                double finalFloor = floor;
                int itPlacementBucket = AdCaching.getInstance().getItAdPlacementLoadBucket();
                double floorMultiplier1 = AdCaching.getInstance().getAdCachingItAdTypeFloorMultiplier1();
                double floorMultiplier2 = AdCaching.getInstance().getAdCachingItAdTypeFloorMultiplier2();
                int finalRetryAttempt = retryAttempt;

                // The load runs after the delay on the main thread. The method returns without
                // taking the immediate path below, and the unit stays in progress until a load
                // callback clears it.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    AdLifecycleDataCapturer.captureDataOnLoadRequest(adUnit, finalRetryAttempt, -1.0, finalFloor, isFloorSet, floorMultiplier1, floorMultiplier2, itPlacementBucket);
                    interstitialAd.loadAd();
                }, TimeUnit.SECONDS.toMillis(finalDelayInSeconds));

                Logger.d("MireVikSDK", "Mediation: Interstitial: Max: loadInterstitialAd: load call done for: " + adUnit.getAdUnitId() + " " + adUnit.getAdUnitName() + " " + finalDelayInSeconds);
                return;
            }
        }

        // Reached when caching is off or the computed delay is zero. The load request is recorded
        // with no floor and zero multipliers, then issued at once.
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
        AdsTracker.getInstance().updateFullScreenAdUnitsData(adUnit.getAdUnitName(), true, false, false, false, false);

        int itPlacementBucket = AdCaching.getInstance().getItAdPlacementLoadBucket();
        AdLifecycleDataCapturer.captureDataOnLoadRequest(adUnit, adUnit.getRetryAttempt() , -1.0, -1.0, false, 0.0, 0.0, itPlacementBucket);
        interstitialAd.loadAd();
        Logger.d("MireVikSDK", "Mediation: Interstitial: Max: loadInterstitialAd: load call done for: " + adUnit.getAdUnitId() + " " + adUnit.getAdUnitName());
    }

    public boolean showAnyInterstitialAd(String adUnitName, String placement) {
        // Returns false without changing state when the name is unknown, the ad object is missing
        // or the ad is not ready. A true result only means showAd was called.
        MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) {
            return false;
        }

        if (!isAnyInterstitialAdAvailable(adUnit.getAdUnitName())) {
            return false;
        }

        MaxInterstitialAd interstitialAd = adUnitIdToInterstitial.get(adUnit.getAdUnitId());
        if (interstitialAd == null) {
            return false;
        }

        // Clearing loaded and in-progress lets the next loadInterstitialAd for this unit pass its
        // guards, and the retry count restarts at 0.
        adUnit.setShowMultiplier(1.0);
        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(false);
        adUnit.setRetryAttempt(0);
        adUnit.setRevenue(0.0);
        // The ad id joins the user id, placement and current timestamp with "@", so placement
        // "menu" gives userId@menu@timestamp.
        adUnit.setAdId(User.getInstance().userData.userId + "@" + placement + "@" + Util.getCurrentTimeStamp());

        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        AdLifecycleDataCapturer.captureDataOnViewRequest(adUnit, 1.0, placement);

        interstitialAd.showAd(adUnit.getAdUnitName(), activity);
        Logger.d("MireVikSDK", "Mediation: Interstitial: Max: showInterstitialAd: show call done for: " + adUnit.getAdUnitId() + " " + adUnit.getAdUnitName());
        return true;
    }

    public boolean isAnyInterstitialAdAvailable(String adUnitName) {
        MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) {
            return false;
        }

        MaxInterstitialAd interstitialAd = adUnitIdToInterstitial.get(adUnit.getAdUnitId());
        if (interstitialAd == null) {
            return false;
        }

        // Availability comes from the SDK's isReady, not from the unit's own loaded flag.
        return interstitialAd.isReady();
    }

    public boolean destroyAd(MediationAdUnit adUnit, ApplovinMediation applovinMediationInstance) {
        // Only a loaded ad with no pending load is destroyed. Otherwise false is returned and
        // nothing changes.
        if (adUnit.isAdLoadInProgress() || !adUnit.isAdLoaded()) {
            return false;
        }

        String adUnitId = adUnit.getAdUnitId();
        MaxInterstitialAd interstitialAd = adUnitIdToInterstitial.get(adUnitId);
        if (interstitialAd == null) {
            return false;
        }

        // Loaded is cleared before the reload below; otherwise loadInterstitialAd would see a
        // loaded unit and return at once.
        adUnit.setAdLoaded(false);
        adUnit.setRetryAttempt(0);
        adUnit.setRevenue(0.0);
        updateAdUnitIdToAdUnitMap(adUnitId, adUnit);

        interstitialAd.destroy();
        Logger.d("MireVikSDK", "AdCaching: destroyAd: interstitial done: " + adUnit.getAdUnitName());

        // The destroyed object is replaced by a fresh one with the same listeners. It is stored
        // before loading because loadInterstitialAd reads it from the map.
        MaxInterstitialAd currentInterstitial = new MaxInterstitialAd(adUnitId, activity);
        ApplovinMediation.wireListeners(currentInterstitial, applovinMediationInstance);
        adUnitIdToInterstitial.put(adUnitId, currentInterstitial);

        loadInterstitialAd(adUnitId, "ad_destroy");
        return true;
    }

    public void onAdLoaded(MaxAd maxAd, MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        // Clearing in-progress and storing revenue and network name from the MaxAd marks the unit
        // ready. The retry count is reset so later failure backoff starts over.
        adUnit.setAdLoaded(true);
        adUnit.setAdLoadInProgress(false);
        adUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        adUnit.setRetryAttempt(0);
        adUnit.setRevenue(maxAd.getRevenue());
        adUnit.setNetworkName(maxAd.getNetworkName());
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    }

    public void onAdLoadFailed(MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        adUnit.setAdLoaded(false);
        // In-progress is cleared so the reload below passes the guard in loadInterstitialAd.
        adUnit.setAdLoadInProgress(false);
        adUnit.incRetryAttempt();
        adUnit.setRevenue(0.0);
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        if (AdCaching.getInstance().getAdCachingIsItAdTypeOnForItPlacement()) {
            // With caching on, the reload call is made at once, and any wait comes from the
            // AdCaching delay for ad_load_fail.
            loadInterstitialAd(adUnit.getAdUnitId(), "ad_load_fail");
        } else {
            // Exponential backoff, capped at 2^6 seconds
            long delayInMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
            // For example, a retry count of 1 waits 2 seconds and 3 waits 8, while 9 is capped to
            // 6 and waits 64.
            new Handler(Looper.getMainLooper()).postDelayed(() -> loadInterstitialAd(adUnit.getAdUnitId(), "ad_load_fail"), delayInMillis);
        }
    }

    public void onAdClicked(MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        // This and the callbacks below change no unit state; each only forwards the matching
        // interstitial event through MediationBridge.forwardUnityEvent.
        MediationBridge.forwardUnityEvent(mediationCallbacks::onInterstitialAdClicked);
    }

    public void onAdDisplayed(MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onInterstitialAdDisplayed);
    }

    public void onAdDisplayFailed(MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onInterstitialAdDisplayFailed);
    }

    public void onAdHidden(MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onInterstitialAdHidden);
    }
}
