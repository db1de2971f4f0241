/*
 * Collects ad and gameplay counters for the running process in one lazily created singleton. Ad
 * events arrive through four synchronized update methods, keyed by banner unit id, full-screen
 * unit id, full-screen unit placement or network name. Each update finds or creates a tracker
 * object in a ConcurrentHashMap and increments the counters its flags select, printing and
 * swallowing any exception so counting never disturbs the caller. Session timestamps, accumulated
 * in-game time, level results and helps used are plain fields changed by unsynchronized setters
 * and increment methods.
 */
package com.ads.sdk.ads.model.trackings;

import android.content.SharedPreferences;

import com.ads.sdk.ads.model.trackings.adPlacement.FullScreenAdUnitPlacementTracker;
import com.ads.sdk.ads.model.trackings.adType.BannerAdUnitTracker;
import com.ads.sdk.ads.model.trackings.adType.FullScreenAdUnitTracker;
import com.ads.sdk.ads.model.trackings.network.NetworkTracker;
import com.ads.sdk.supplemental.diskIOManager.SharedPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdsTracker {
    private final static boolean ENABLED = false;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to an instance that is not fully constructed.
     */
    private static volatile AdsTracker adsTrackingDataObj = null;

    private final List<String> bannerAdUnitIds = new ArrayList<>(Arrays.asList("banner_ad_1_max", "banner_ad_2_max", "banner_ad_3_max"));
    private final List<String> fullScreenAdUnitIds = new ArrayList<>(Arrays.asList("interstitial_ad_1_max", "interstitial_ad_2_max", "interstitial_ad_3_max", "rewarded_video_ad_1_max", "rewarded_video_ad_2_max"));
    /**
     * Canonical network names; updateNetworksData counts only names found in this list after
     * normalisation.
     */
    private final List<String> networks = new ArrayList<>(Arrays.asList("google", "applovin", "unity", "fan", "ironsource", "inmobi"));

    private boolean mediationInited = false;

    /**
     * Ids of ad units reported as initialised, each stored at most once.
     */
    private List<String> adUnitsInitialised = new ArrayList<>();

    /**
     * Placement-level banner counters: requests to show a banner versus views recorded, kept apart
     * from the per-unit counts in bannerAdUnitsData.
     */
    private int bannerPlacementViewRequestCount = 0;
    private int bannerPlacementViewsCount = 0;
    private ConcurrentHashMap<String, BannerAdUnitTracker> bannerAdUnitsData = new ConcurrentHashMap<>();

    private int interstitialPlacementViewRequestCount = 0;
    private int rewardedVideoPlacementViewRequestCount = 0;
    /**
     * Keyed by full-screen ad unit id; holds how often each unit was viewed in an interstitial
     * placement versus a rewarded video placement.
     */
    private ConcurrentHashMap<String, FullScreenAdUnitPlacementTracker> fullScreenAdUnitsPlacementData = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, FullScreenAdUnitTracker> fullScreenAdUnitsData = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, NetworkTracker> networksData = new ConcurrentHashMap<>();

    private long sessionStartTimestamp = 0;
    private long sessionEndTimestamp = 0;

    private int inGameSessionTime = 0;

    private int levelStarts = 0;
    private int levelClears = 0;
    private int levelFails = 0;

    private int helpsUsed = 0;

    private AdsTracker() {
    }

    /**
     * The first null check skips locking once the instance exists; the second, under the class
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static AdsTracker getInstance() {
        if (adsTrackingDataObj == null) {
            synchronized (AdsTracker.class) {
                if (adsTrackingDataObj == null) {
                    adsTrackingDataObj = new AdsTracker();
                }
            }
        }

        return adsTrackingDataObj;
    }

    public void setMediationInited() {
        this.mediationInited = true;
    }

    public void addToAdUnitsInitialised(String adUnitId) {
        if (adUnitsInitialised == null) {
            adUnitsInitialised = new ArrayList<>();
        }

        // contains is a linear scan, so a repeated id is ignored and insertion order is kept.
        if (!adUnitsInitialised.contains(adUnitId)) {
            adUnitsInitialised.add(adUnitId);
        }
    }

    public void incBannerPlacementViewRequestCount() {
        bannerPlacementViewRequestCount++;
    }

    public void incBannerPlacementViewsCount() {
        bannerPlacementViewsCount++;
    }

    /**
     * Flags are independent, so one call can raise several counters: isLoad and isView both true
     * add one to loadCount and one to viewCount. A null adUnitId makes the ConcurrentHashMap
     * lookup throw NullPointerException, which is caught and printed, and nothing is counted.
     */
    public synchronized void updateBannerAdUnitsData(String adUnitId, boolean isLoad, boolean isLoadFail, boolean isView, boolean isDestroy) {
        try {
            if (bannerAdUnitsData == null) {
                bannerAdUnitsData = new ConcurrentHashMap<>();
            }

            if (!bannerAdUnitsData.containsKey(adUnitId)) {
                bannerAdUnitsData.put(adUnitId, new BannerAdUnitTracker());
            }

            // By this point an entry for the id exists, so this returns the tracker that the
            // following increments modify in place.
            BannerAdUnitTracker network = bannerAdUnitsData.computeIfAbsent(adUnitId, k -> {
                return new BannerAdUnitTracker();
            });

            if (isLoad) {
                network.loadCount++;
            }

            if (isLoadFail) {
                network.loadFailCount++;
            }

            if (isView) {
                network.viewCount++;
            }

            if (isDestroy) {
                network.destroyCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void incInterstitialPlacementViewRequestCount() {
        interstitialPlacementViewRequestCount++;
    }

    public void incRewardedVideoPlacementViewRequestCount() {
        rewardedVideoPlacementViewRequestCount++;
    }

    /**
     * Works like updateBannerAdUnitsData, with an extra isRequest flag feeding requestCount;
     * because the method is synchronized, the create-then-increment steps of two calls never
     * interleave.
     */
    public synchronized void updateFullScreenAdUnitsData(String adUnitId, boolean isRequest, boolean isLoad, boolean isLoadFail, boolean isView, boolean isDestroy) {
        try {
            if (fullScreenAdUnitsData == null) {
                fullScreenAdUnitsData = new ConcurrentHashMap<>();
            }

            if (!fullScreenAdUnitsData.containsKey(adUnitId)) {
                fullScreenAdUnitsData.put(adUnitId, new FullScreenAdUnitTracker());
            }

            FullScreenAdUnitTracker network = fullScreenAdUnitsData.computeIfAbsent(adUnitId, k -> {
                return new FullScreenAdUnitTracker();
            });

            if (isRequest) {
                network.requestCount++;
            }

            if (isLoad) {
                network.loadCount++;
            }

            if (isLoadFail) {
                network.loadFailCount++;
            }

            if (isView) {
                network.viewCount++;
            }

            if (isDestroy) {
                network.destroyCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts a view of a full-screen unit by the placement that showed it, which may differ from
     * the unit's own type. The entry is created even when placementType matches neither case,
     * leaving its counters unchanged; a null placementType throws from the switch and is caught.
     */
    public synchronized void updateFullScreenAdUnitsPlacementData(String adUnitId, String placementType) {
        try {
            if (fullScreenAdUnitsPlacementData == null) {
                fullScreenAdUnitsPlacementData = new ConcurrentHashMap<>();
            }

            if (!fullScreenAdUnitsPlacementData.containsKey(adUnitId)) {
                fullScreenAdUnitsPlacementData.put(adUnitId, new FullScreenAdUnitPlacementTracker());
            }

            FullScreenAdUnitPlacementTracker network = fullScreenAdUnitsPlacementData.computeIfAbsent(adUnitId, k -> {
                return new FullScreenAdUnitPlacementTracker();
            });

            switch (placementType) {
                case "interstitial":
                    network.itPlacementViewCount++;
                    break;

                case "rewarded_video":
                    network.rvPlacementViewCount++;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void updateNetworksData(String networkName, String adType, boolean isLoad, boolean isView, boolean isViewFail, boolean isDestroy) {
        try {
            // Normalise the network names reported by the mediation libraries
            switch (networkName) {
                // Several spellings map to one name, for example "Google AdMob" and "admanager"
                // both become "google". A name with no case keeps its value and must already be
                // canonical to pass the check below.
                case "admanager":
                case "Google Ad Manager":
                case "admob":
                case "Google AdMob":
                    networkName = "google";
                    break;

                case "AppLovin":
                case "applovin":
                case "APPLOVIN_DIRECTSOLD":
                case "APPLOVIN_EXCHANGE":
                    networkName = "applovin";
                    break;

                case "Unity Ads":
                case "unityads":
                    networkName = "unity";
                    break;

                case "Facebook":
                    networkName = "fan";
                    break;

                case "ironSource":
                case "ironsource":
                    networkName = "ironsource";
                    break;

                case "InMobi":
                case "inmobi":
                case "InMobi Custom Network":
                    networkName = "inmobi";
                    break;
            }

            // Names outside the list return before any map entry is created, so networksData only
            // ever holds the six canonical keys.
            if (!networks.contains(networkName)) {
                return;
            }

            if (networksData == null) {
                networksData = new ConcurrentHashMap<>();
            }

            if (!networksData.containsKey(networkName)) {
                networksData.put(networkName, new NetworkTracker());
            }

            NetworkTracker network = networksData.computeIfAbsent(networkName, k -> {
                return new NetworkTracker();
            });

            // adType picks the counter set: "banner", "interstitial" or "rewarded_video". Any
            // other value leaves the network's entry in place with no counter changed. Within a
            // set, the four flags are independent, as in the per-unit methods.
            switch (adType) {
                case "banner":
                    if (isLoad) {
                        network.bnLoadCount++;
                    }

                    if (isView) {
                        network.bnViewCount++;
                    }

                    if (isViewFail) {
                        network.bnViewFailCount++;
                    }

                    if (isDestroy) {
                        network.bnDestroyCount++;
                    }
                    break;

                case "interstitial":
                    if (isLoad) {
                        network.itLoadCount++;
                    }

                    if (isView) {
                        network.itViewCount++;
                    }

                    if (isViewFail) {
                        network.itViewFailCount++;
                    }

                    if (isDestroy) {
                        network.itDestroyCount++;
                    }
                    break;

                case "rewarded_video":
                    if (isLoad) {
                        network.rvLoadCount++;
                    }

                    if (isView) {
                        network.rvViewCount++;
                    }

                    if (isViewFail) {
                        network.rvViewFailCount++;
                    }

                    if (isDestroy) {
                        network.rvDestroyCount++;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both timestamps are overwritten on each call; nothing here checks that the end follows the
     * start.
     */
    public void setSessionStartTimestamp(long sessionStartTimestamp) {
        this.sessionStartTimestamp = sessionStartTimestamp;
    }

    public void setSessionEndTimestamp(long sessionEndTimestamp) {
        this.sessionEndTimestamp = sessionEndTimestamp;
    }

    /**
     * Adds to the running total rather than replacing it: calls with 30 and then 45 leave
     * inGameSessionTime at 75.
     */
    public void setInGameSessionTime(int gameSessionTime) {
        inGameSessionTime += gameSessionTime;
    }

    public void incLevelStarts() {
        levelStarts++;
    }

    public void incLevelClears() {
        levelClears++;
    }

    public void incLevelFails() {
        levelFails++;
    }

    public void incHelpsUsed() {
        helpsUsed++;
    }

    public void loadData(SharedPreference sharedPreference) {
    }

    public void saveData(SharedPreferences.Editor editor) {
    }
}
