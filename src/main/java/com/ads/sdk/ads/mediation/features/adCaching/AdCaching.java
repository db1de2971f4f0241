/*
 * Manages caching of loaded ads for the it placement, once the ad caching flag is on and the
 * runtime config initialises for the chosen "ads_ab_infra_it" variant. It decides whether it-type
 * and rv-type ads may fill that placement. It sets request floors and retry delays from per-bucket
 * multipliers that a rolling fill rate tunes, and it destroys loaded ads that are cheap against a
 * historic average CPM or too old. The load bucket is the loaded pool capped by config, and it
 * keys the multiplier strings, pending request counts and statistics. init must run first;
 * performPeriodicUpdates then sends tracking, resets counters, expires ads and saves state that
 * loadData restores.
 */
package com.ads.sdk.ads.mediation.features.adCaching;

import android.util.Pair;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.model.AdRequestInfo;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.diskIOManager.SharedPreference;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.track.TrackerShared;
import com.ads.sdk.supplemental.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state lives in instance fields of the single object returned by getInstance. Creating that
 * object is the only synchronized step, so every method reads and writes the same counters and
 * maps.
 */
public class AdCaching {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile com.ads.sdk.ads.mediation.features.adCaching.AdCaching adCachingObj;

    /**
     * Set only by init, after the runtime config loads. It gates saveData, checkEligibility,
     * performPeriodicUpdates and getMaxAdUnitCountForItAdType.
     */
    private boolean initDone = false;
    /**
     * Becomes true when checkEligibility switches on either ad type and is never cleared in this
     * class. Most public queries return neutral values while it is false.
     */
    private boolean isFeatureEnabled = false;

    /**
     * Counted in memory only: loadData, saveData and resetTrackingData never touch it. It
     * therefore starts at zero in each process and feeds only the rv eligibility rule.
     */
    private int numRvAdPlacementImpsInSession = 0;

    /**
     * One-way switches set by checkEligibility; once true they stay true for the life of the
     * instance.
     */
    private boolean isItAdTypeOnForItPlacement = false;
    private boolean isRvAdTypeOnForItPlacement = false;

    /**
     * Maps a bucket index to the current multipliers, two numbers joined by '&' with two decimals.
     * The first scales the historic average CPM and the second the highest loaded CPM when the it
     * floor is computed.
     */
    private HashMap<Integer, String> itAdTypeCurMultipliersOnLoadBucket = new HashMap<>();
    /**
     * The config multiplier strings last applied per bucket. checkAndUpdateItAdTypeMultipliersData
     * compares them with the fresh config to detect a change and to rescale the current ones.
     */
    private HashMap<Integer, String> itAdTypeOldMultipliersOnLoadBucket = new HashMap<>();
    /**
     * Requests still to go per bucket before the next fill-rate evaluation.
     * updateItAdTypeRequestDataOnLoadBucket counts it down, and a floor computation restarts it
     * once it has reached zero.
     */
    private HashMap<Integer, Integer> itAdTypeNumRequestsOnLoadBucket = new HashMap<>();

    /**
     * Epoch of the last tracking send, compared with the epoch passed to performPeriodicUpdates.
     * It is zero until first saved, so the first eligible call fires.
     */
    private long lastTrackingAt = 0;

    /**
     * Running totals for the current tracking window. They are persisted by saveData, sent as
     * underscore-joined groups by performPeriodicUpdates and zeroed by resetTrackingData.
     */
    private int itAdPlacementViewRequests = 0;
    private int rvAdPlacementViewRequests = 0;
    private int itAdTypeViewsInItAdPlacement = 0;
    private int itAdTypeViewsInRvAdPlacement = 0;
    /**
     * Incremented by both the load and the load-fail methods, so for the window it equals loads
     * plus load fails; rvAdTypeRequests is kept the same way.
     */
    private int itAdTypeRequests = 0;
    private int itAdTypeLoads = 0;
    private int itAdTypeLoadFails = 0;
    private int itAdTypeViewsTotal = 0;
    private int itAdTypeDestroys = 0;
    private int rvAdTypeViewsInItAdPlacement = 0;
    private int rvAdTypeViewsInRvAdPlacement = 0;
    private int rvAdTypeRequests = 0;
    private int rvAdTypeLoads = 0;
    private int rvAdTypeLoadFails = 0;
    private int rvAdTypeViewsTotal = 0;
    private int rvAdTypeDestroys = 0;
    /**
     * Incremented once per successful init and sent with the tracking window; resetTrackingData
     * zeroes it again.
     */
    private int numHardLaunchesDone = 0;

    /**
     * Counts multiplier changes per bucket, whether from config rescaling or from fill-rate
     * adjustment. resetTrackingData zeroes the values but keeps the keys.
     */
    private HashMap<Integer, Integer> numMultipliersChangedPerBucket = new HashMap<>();
    /**
     * Per-bucket statistics objects. They are saved as each object's toString text and rebuilt
     * with fromString, so those two forms must stay compatible.
     */
    private HashMap<Integer, AdCachingLoadBucketDataForItPlacement> loadBucketDataForItAdPlacement = new HashMap<>();

    /**
     * Multipliers used by the latest it floor computation. They are reset to zero at its start, so
     * they read zero whenever it returns before computing a floor.
     */
    private double itAdTypeCurFloorMultiplier1 = 0.0;
    private double itAdTypeCurFloorMultiplier2 = 0.0;

    /**
     * Runtime config holding cohorts, thresholds, destroy rules and the per-bucket lists; it is
     * filled by its own init call inside init.
     */
    private final AdCachingRuntime adCachingRuntimeObj = new AdCachingRuntime();

    private AdCaching() {}

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static com.ads.sdk.ads.mediation.features.adCaching.AdCaching getInstance() {
        if (adCachingObj == null) {
            synchronized (com.ads.sdk.ads.mediation.features.adCaching.AdCaching.class) {
                if (adCachingObj == null) {
                    adCachingObj = new com.ads.sdk.ads.mediation.features.adCaching.AdCaching();
                }
            }
        }
        return adCachingObj;
    }

    /**
     * The session impression count is one input to the rv eligibility rule, so each increment
     * re-runs checkEligibility. That call returns at once before init or once both switches are
     * on.
     */
    public void incNumRvAdPlacementImpsInSession() {
        numRvAdPlacementImpsInSession++;
        checkEligibility();
    }

    /**
     * Placement view requests are window totals only; they are not split by bucket and are sent
     * unchanged in the next tracking event.
     */
    public void incItAdPlacementViewRequests() {
        itAdPlacementViewRequests++;
    }

    public void incRvAdPlacementViewRequests() {
        rvAdPlacementViewRequests++;
    }

    public void incItAdTypeViewsInItAdPlacement() {
        itAdTypeViewsInItAdPlacement++;
    }

    public void incItAdTypeViewsInRvAdPlacement() {
        itAdTypeViewsInRvAdPlacement++;
    }

    /**
     * Counts one request and one load together, keeping requests equal to loads plus fails.
     * Per-bucket figures go to the bucket recorded in the request info at request time. Each CPM
     * Pair holds a running sum and count and is rebuilt because Pair fields are final. A load
     * whose CPM is under its request floor is also counted: floor 1.2 with cpm 0.9 adds one.
     * Unknown buckets are skipped.
     */
    public void incItAdTypeLoads(AdRequestInfo requestInfoObj, double cpm) {
        try {
            itAdTypeRequests++;
            itAdTypeLoads++;
            if (requestInfoObj != null) {
                AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(requestInfoObj.loadBucket);
                if (loadBucketData != null) {
                    loadBucketData.numItAdTypeRequests += 1;
                    loadBucketData.numItAdTypeLoads += 1;
                    loadBucketData.itAdTypeRequestCpms = new Pair<>(loadBucketData.itAdTypeRequestCpms.first + requestInfoObj.floor, loadBucketData.itAdTypeRequestCpms.second + 1);
                    loadBucketData.itAdTypeLoadCpms = new Pair<>(loadBucketData.itAdTypeLoadCpms.first + cpm, loadBucketData.itAdTypeLoadCpms.second + 1);
                    if (cpm < requestInfoObj.floor) {
                        loadBucketData.numLoadedCpmLessThanFloor += 1;
                    }
                }
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: incItAdTypeLoads: exception: " + e);
        }
    }

    /**
     * A failed load counts as a request, and its floor joins the request CPM sum, but it adds
     * nothing to loads or load CPMs.
     */
    public void incItAdTypeLoadFails(AdRequestInfo requestInfoObj) {
        try {
            itAdTypeRequests++;
            itAdTypeLoadFails++;
            if (requestInfoObj != null) {
                AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(requestInfoObj.loadBucket);
                if (loadBucketData != null) {
                    loadBucketData.numItAdTypeRequests += 1;
                    loadBucketData.itAdTypeRequestCpms = new Pair<>(loadBucketData.itAdTypeRequestCpms.first + requestInfoObj.floor, loadBucketData.itAdTypeRequestCpms.second + 1);
                }
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: incItAdTypeLoadFails: exception: " + e);
        }
    }

    /**
     * Records the view twice: under the bucket current when the ad was requested, and under the
     * bucket current now, computed from the loaded pool at view time. For example, an ad requested
     * with one ad loaded (bucket 1) and viewed with three loaded, with a maximum of at least 3,
     * adds to bucket 1's view figures and to bucket 3's current-bucket figures.
     */
    public void incItAdTypeViewsTotal(AdRequestInfo requestInfoObj, double cpm) {
        try {
            itAdTypeViewsTotal++;
            if (requestInfoObj != null) {
                AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(requestInfoObj.loadBucket);
                if (loadBucketData != null) {
                    loadBucketData.numItAdTypeViews += 1;
                    loadBucketData.itAdTypeViewCpms = new Pair<>(loadBucketData.itAdTypeViewCpms.first + cpm, loadBucketData.itAdTypeViewCpms.second + 1);
                }
            }
            AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(getItAdPlacementLoadBucket());
            if (loadBucketData != null) {
                loadBucketData.numItAdTypeViewsForCurLoadBucket += 1;
                loadBucketData.itAdTypeViewCpmsForCurLoadBucket = new Pair<>(loadBucketData.itAdTypeViewCpmsForCurLoadBucket.first + cpm, loadBucketData.itAdTypeViewCpmsForCurLoadBucket.second + 1);
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: incItAdTypeViewsTotal: exception: " + e);
        }
    }

    /**
     * Plain window counter. The per-bucket destroy statistics are recorded separately by this
     * class's destroy methods, which do not touch this counter.
     */
    public void incItAdTypeDestroys() {
        itAdTypeDestroys++;
    }

    public void incRvAdTypeViewsInItAdPlacement() {
        rvAdTypeViewsInItAdPlacement++;
    }

    public void incRvAdTypeViewsInRvAdPlacement() {
        rvAdTypeViewsInRvAdPlacement++;
    }

    /**
     * Mirrors incItAdTypeLoads for rv ads and updates the rv fields of the same per-bucket object.
     * The count of loads below their floor is shared by both types.
     */
    public void incRvAdTypeLoads(AdRequestInfo requestInfoObj, double cpm) {
        try {
            rvAdTypeRequests++;
            rvAdTypeLoads++;
            if (requestInfoObj != null) {
                AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(requestInfoObj.loadBucket);
                if (loadBucketData != null) {
                    loadBucketData.numRvAdTypeRequests += 1;
                    loadBucketData.numRvAdTypeLoads += 1;
                    loadBucketData.rvAdTypeRequestCpms = new Pair<>(0.0, loadBucketData.rvAdTypeRequestCpms.second + 1);
                    loadBucketData.rvAdTypeLoadCpms = new Pair<>(loadBucketData.rvAdTypeLoadCpms.first + cpm, loadBucketData.rvAdTypeLoadCpms.second + 1);
                    if (cpm < requestInfoObj.floor) {
                        loadBucketData.numLoadedCpmLessThanFloor += 1;
                    }
                }
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: incRvAdTypeLoads: exception: " + e);
        }
    }

    /**
     * Counts an rv request that failed; only the request counters move, and loads and load CPMs
     * stay as they are.
     */
    public void incRvAdTypeLoadFails(AdRequestInfo requestInfoObj) {
        try {
            rvAdTypeRequests++;
            rvAdTypeLoadFails++;
            if (requestInfoObj != null) {
                AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(requestInfoObj.loadBucket);
                if (loadBucketData != null) {
                    loadBucketData.numRvAdTypeRequests += 1;
                    loadBucketData.rvAdTypeRequestCpms = new Pair<>(0.0, loadBucketData.rvAdTypeRequestCpms.second + 1);
                }
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: incRvAdTypeLoadFails: exception: " + e);
        }
    }

    /**
     * Same double recording as incItAdTypeViewsTotal, applied to the rv view fields.
     */
    public void incRvAdTypeViewsTotal(AdRequestInfo requestInfoObj, double cpm) {
        try {
            rvAdTypeViewsTotal++;
            if (requestInfoObj != null) {
                AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(requestInfoObj.loadBucket);
                if (loadBucketData != null) {
                    loadBucketData.numRvAdTypeViews += 1;
                    loadBucketData.rvAdTypeViewCpms = new Pair<>(loadBucketData.rvAdTypeViewCpms.first + cpm, loadBucketData.rvAdTypeViewCpms.second + 1);
                }
            }
            AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(getItAdPlacementLoadBucket());
            if (loadBucketData != null) {
                loadBucketData.numRvAdTypeViewsForCurLoadBucket += 1;
                loadBucketData.rvAdTypeViewCpmsForCurLoadBucket = new Pair<>(loadBucketData.rvAdTypeViewCpmsForCurLoadBucket.first + cpm, loadBucketData.rvAdTypeViewCpmsForCurLoadBucket.second + 1);
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: incRvAdTypeViewsTotal: exception: " + e);
        }
    }

    public void incRvAdTypeDestroys() {
        rvAdTypeDestroys++;
    }

    /**
     * Starts a new statistics window. Each existing bucket gets a fresh object whose start
     * multipliers are the current ones, or an empty string when the bucket has none, so the next
     * tracking event reports where the multipliers began. The loop walks a copy of the map, so
     * replacing values in the live one cannot disturb it.
     */
    private void resetLoadBucketDataForItAdPlacement() {
        try {
            HashMap<Integer, AdCachingLoadBucketDataForItPlacement> newLoadBucketDataForItAdPlacement = new HashMap<>(loadBucketDataForItAdPlacement);
            for (int key : newLoadBucketDataForItAdPlacement.keySet()) {
                String itAdTypeStartMultipliers = itAdTypeCurMultipliersOnLoadBucket.containsKey(key) ? itAdTypeCurMultipliersOnLoadBucket.get(key) : null;
                if (itAdTypeStartMultipliers == null) {
                    itAdTypeStartMultipliers = "";
                }
                AdCachingLoadBucketDataForItPlacement adCachingLoadBucketDataForItPlacement = new AdCachingLoadBucketDataForItPlacement();
                adCachingLoadBucketDataForItPlacement.itAdTypeStartMultipliers = itAdTypeStartMultipliers;
                loadBucketDataForItAdPlacement.put(key, adCachingLoadBucketDataForItPlacement);
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: resetLoadBucketDataForItAdPlacement: exception: " + e);
        }
    }

    /**
     * Turns each bucket object into its toString text for storage under "lbd_it_ap". On failure,
     * the entries converted so far are still returned.
     */
    private HashMap<Integer, String> getLoadBucketDataForItAdPlacementToSave() {
        HashMap<Integer, String> loadBucketDataForItAdPlacementToSave = new HashMap<>();
        try {
            for (Map.Entry<Integer, AdCachingLoadBucketDataForItPlacement> entry : loadBucketDataForItAdPlacement.entrySet()) {
                loadBucketDataForItAdPlacementToSave.put(entry.getKey(), entry.getValue().toString());
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: getLoadBucketDataForItAdPlacementToSave: exception: " + e);
        }
        return loadBucketDataForItAdPlacementToSave;
    }

    /**
     * Zeroes the window counters after a tracking send. Multiplier strings, pending request
     * counts, lastTrackingAt and the eligibility switches survive. Each bucket keeps its key, with
     * a zeroed change count and fresh statistics.
     */
    public void resetTrackingData() {
        itAdPlacementViewRequests = 0;
        rvAdPlacementViewRequests = 0;
        itAdTypeViewsInItAdPlacement = 0;
        itAdTypeViewsInRvAdPlacement = 0;
        itAdTypeRequests = 0;
        itAdTypeLoads = 0;
        itAdTypeLoadFails = 0;
        itAdTypeViewsTotal = 0;
        itAdTypeDestroys = 0;
        rvAdTypeViewsInItAdPlacement = 0;
        rvAdTypeViewsInRvAdPlacement = 0;
        rvAdTypeRequests = 0;
        rvAdTypeLoads = 0;
        rvAdTypeLoadFails = 0;
        rvAdTypeViewsTotal = 0;
        rvAdTypeDestroys = 0;
        numHardLaunchesDone = 0;
        numMultipliersChangedPerBucket.replaceAll((k, v) -> 0);
        resetLoadBucketDataForItAdPlacement();
    }

    /**
     * Restores the state that saveData writes. Map values separate entries with a
     * backslash-escaped caret and key from value with ':', the reading side of the '^' and ':'
     * that saveData uses. Missing keys give empty maps and zero counters. An exception stops
     * restoring partway: fields assigned so far keep the loaded values and the rest keep what they
     * held before.
     */
    private void loadData() {
        try {
            SharedPreference spInstance = SharedPreference.getInstance();

            itAdTypeCurMultipliersOnLoadBucket = Util.parseStringToHashMap(spInstance.getString(SharedPreference.PrefType.ADS_CACHING, "it_ad_type_cur_mults", ""), "\\^", ":", Integer::parseInt, String::toString);
            itAdTypeOldMultipliersOnLoadBucket = Util.parseStringToHashMap(spInstance.getString(SharedPreference.PrefType.ADS_CACHING, "it_ad_type_old_mults", ""), "\\^", ":", Integer::parseInt, String::toString);
            itAdTypeNumRequestsOnLoadBucket = Util.parseStringToHashMap(spInstance.getString(SharedPreference.PrefType.ADS_CACHING, "it_ad_type_req_count_per_bucket", ""), "\\^", ":", Integer::parseInt, Integer::parseInt);
            // A missing timestamp reads as 0, so the first periodic update after a fresh install
            // is already due for tracking.
            lastTrackingAt = spInstance.getLong(SharedPreference.PrefType.ADS_CACHING, "last_tracking_at", 0L);
            itAdPlacementViewRequests = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "it_ap_vr", 0);
            rvAdPlacementViewRequests = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "rv_ap_vr", 0);
            itAdTypeViewsInItAdPlacement = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "it_at_v_it_ap", 0);
            itAdTypeViewsInRvAdPlacement = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "it_at_v_rv_ap", 0);
            itAdTypeRequests = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "it_at_r", 0);
            itAdTypeLoads = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "it_at_l", 0);
            itAdTypeLoadFails = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "it_at_lf", 0);
            itAdTypeViewsTotal = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "it_at_vt", 0);
            itAdTypeDestroys = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "it_at_d", 0);
            rvAdTypeViewsInItAdPlacement = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "rv_at_v_it_ap", 0);
            rvAdTypeViewsInRvAdPlacement = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "rv_at_v_rv_ap", 0);
            rvAdTypeRequests = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "rv_at_r", 0);
            rvAdTypeLoads = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "rv_at_l", 0);
            rvAdTypeLoadFails = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "rv_at_lf", 0);
            rvAdTypeViewsTotal = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "rv_at_vt", 0);
            rvAdTypeDestroys = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "rv_at_d", 0);
            numHardLaunchesDone = spInstance.getInt(SharedPreference.PrefType.ADS_CACHING, "num_hard_launches", 0);
            numMultipliersChangedPerBucket = Util.parseStringToHashMap(spInstance.getString(SharedPreference.PrefType.ADS_CACHING, "num_mult_change", ""), "\\^", ":", Integer::parseInt, Integer::parseInt);

            // Bucket objects are rebuilt from their saved text, and the map is replaced rather
            // than merged, so buckets that were not saved disappear.
            HashMap<Integer, String> loadBucketDataForItAdPlacementToLoad = Util.parseStringToHashMap(spInstance.getString(SharedPreference.PrefType.ADS_CACHING, "lbd_it_ap", ""), "\\^", ":", Integer::parseInt, String::toString);
            loadBucketDataForItAdPlacement = new HashMap<>();
            for (Map.Entry<Integer, String> entry : loadBucketDataForItAdPlacementToLoad.entrySet()) {
                AdCachingLoadBucketDataForItPlacement adCachingLoadBucketDataForItPlacement = new AdCachingLoadBucketDataForItPlacement();
                adCachingLoadBucketDataForItPlacement.fromString(entry.getValue());
                loadBucketDataForItAdPlacement.put(entry.getKey(), adCachingLoadBucketDataForItPlacement);
            }

            // Debug logging of every restored value; no state changes from here to the end of the
            // try block.
            for (Map.Entry<Integer, String> entry : itAdTypeCurMultipliersOnLoadBucket.entrySet()) {
                Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeCurMultipliersOnLoadBucket: " + entry.getKey() + " " + entry.getValue());
            }
            for (Map.Entry<Integer, String> entry : itAdTypeOldMultipliersOnLoadBucket.entrySet()) {
                Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeOldMultipliersOnLoadBucket: " + entry.getKey() + " " + entry.getValue());
            }
            for (Map.Entry<Integer, Integer> entry : itAdTypeNumRequestsOnLoadBucket.entrySet()) {
                Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeNumRequestsOnLoadBucket: " + entry.getKey() + " " + entry.getValue());
            }
            Logger.d("MireVikSDK", "AdCaching: loadData: lastTrackingAt: " + lastTrackingAt);
            Logger.d("MireVikSDK", "AdCaching: loadData: itAdPlacementViewRequests: " + itAdPlacementViewRequests);
            Logger.d("MireVikSDK", "AdCaching: loadData: rvAdPlacementViewRequests: " + rvAdPlacementViewRequests);
            Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeViewsInItAdPlacement: " + itAdTypeViewsInItAdPlacement);
            Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeViewsInRvAdPlacement: " + itAdTypeViewsInRvAdPlacement);
            Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeRequests: " + itAdTypeRequests);
            Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeLoads: " + itAdTypeLoads);
            Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeLoadFails: " + itAdTypeLoadFails);
            Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeViewsTotal: " + itAdTypeViewsTotal);
            Logger.d("MireVikSDK", "AdCaching: loadData: itAdTypeDestroys: " + itAdTypeDestroys);
            Logger.d("MireVikSDK", "AdCaching: loadData: rvAdTypeViewsInItAdPlacement: " + rvAdTypeViewsInItAdPlacement);
            Logger.d("MireVikSDK", "AdCaching: loadData: rvAdTypeViewsInRvAdPlacement: " + rvAdTypeViewsInRvAdPlacement);
            Logger.d("MireVikSDK", "AdCaching: loadData: rvAdTypeRequests: " + rvAdTypeRequests);
            Logger.d("MireVikSDK", "AdCaching: loadData: rvAdTypeLoads: " + rvAdTypeLoads);
            Logger.d("MireVikSDK", "AdCaching: loadData: rvAdTypeLoadFails: " + rvAdTypeLoadFails);
            Logger.d("MireVikSDK", "AdCaching: loadData: rvAdTypeViewsTotal: " + rvAdTypeViewsTotal);
            Logger.d("MireVikSDK", "AdCaching: loadData: rvAdTypeDestroys: " + rvAdTypeDestroys);
            Logger.d("MireVikSDK", "AdCaching: loadData: numHardLaunchesDone: " + numHardLaunchesDone);
            Logger.d("MireVikSDK", "AdCaching: loadData: numMultipliersChangedPerBucket: " + numMultipliersChangedPerBucket);
            Logger.d("MireVikSDK", "AdCaching: loadData: loadBucketDataForItAdPlacement: " + loadBucketDataForItAdPlacement);
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: loadData: exception: " + e);
        }
    }

    /**
     * Writes nothing before init, so an early call cannot overwrite stored values with the zeroed
     * in-memory defaults. Every key goes through one batchUpdate callback, matching the keys and
     * separators that loadData reads.
     */
    public void saveData() {
        if (!initDone) {
            return;
        }

        try {
            SharedPreference.getInstance().batchUpdate(SharedPreference.PrefType.ADS_CACHING, editor -> {
                editor.putString("it_ad_type_cur_mults", Util.parseHashMapToString(itAdTypeCurMultipliersOnLoadBucket, "^", ":", String::valueOf, String::toString));
                editor.putString("it_ad_type_old_mults", Util.parseHashMapToString(itAdTypeOldMultipliersOnLoadBucket, "^", ":", String::valueOf, String::toString));
                editor.putString("it_ad_type_req_count_per_bucket", Util.parseHashMapToString(itAdTypeNumRequestsOnLoadBucket, "^", ":", String::valueOf, String::valueOf));
                editor.putLong("last_tracking_at", lastTrackingAt);
                editor.putInt("it_ap_vr", itAdPlacementViewRequests);
                editor.putInt("rv_ap_vr", rvAdPlacementViewRequests);
                editor.putInt("it_at_v_it_ap", itAdTypeViewsInItAdPlacement);
                editor.putInt("it_at_v_rv_ap", itAdTypeViewsInRvAdPlacement);
                editor.putInt("it_at_r", itAdTypeRequests);
                editor.putInt("it_at_l", itAdTypeLoads);
                editor.putInt("it_at_lf", itAdTypeLoadFails);
                editor.putInt("it_at_vt", itAdTypeViewsTotal);
                editor.putInt("it_at_d", itAdTypeDestroys);
                editor.putInt("rv_at_v_it_ap", rvAdTypeViewsInItAdPlacement);
                editor.putInt("rv_at_v_rv_ap", rvAdTypeViewsInRvAdPlacement);
                editor.putInt("rv_at_r", rvAdTypeRequests);
                editor.putInt("rv_at_l", rvAdTypeLoads);
                editor.putInt("rv_at_lf", rvAdTypeLoadFails);
                editor.putInt("rv_at_vt", rvAdTypeViewsTotal);
                editor.putInt("rv_at_d", rvAdTypeDestroys);
                editor.putInt("num_hard_launches", numHardLaunchesDone);
                editor.putString("num_mult_change", Util.parseHashMapToString(numMultipliersChangedPerBucket, "^", ":", String::valueOf, String::valueOf));
                // Bucket objects are stored as their toString output, which fromString in loadData
                // must be able to parse back.
                editor.putString("lbd_it_ap", Util.parseHashMapToString(getLoadBucketDataForItAdPlacementToSave(), "^", ":", String::valueOf, String::valueOf));
            });
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeCurMultipliersOnLoadBucket: " + Util.parseHashMapToString(itAdTypeCurMultipliersOnLoadBucket, "^", ":", String::valueOf, String::toString));
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeOldMultipliersOnLoadBucket: " + Util.parseHashMapToString(itAdTypeOldMultipliersOnLoadBucket, "^", ":", String::valueOf, String::toString));
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeNumRequestsOnLoadBucket: " + Util.parseHashMapToString(itAdTypeNumRequestsOnLoadBucket, "^", ":", String::valueOf, String::valueOf));
            Logger.d("MireVikSDK", "AdCaching: saveData: lastTrackingAt: " + lastTrackingAt);
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdPlacementViewRequests: " + itAdPlacementViewRequests);
            Logger.d("MireVikSDK", "AdCaching: saveData: rvAdPlacementViewRequests: " + rvAdPlacementViewRequests);
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeViewsInItAdPlacement: " + itAdTypeViewsInItAdPlacement);
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeViewsInRvAdPlacement: " + itAdTypeViewsInRvAdPlacement);
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeRequests: " + itAdTypeRequests);
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeLoads: " + itAdTypeLoads);
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeLoadFails: " + itAdTypeLoadFails);
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeViewsTotal: " + itAdTypeViewsTotal);
            Logger.d("MireVikSDK", "AdCaching: saveData: itAdTypeDestroys: " + itAdTypeDestroys);
            Logger.d("MireVikSDK", "AdCaching: saveData: rvAdTypeViewsInItAdPlacement: " + rvAdTypeViewsInItAdPlacement);
            Logger.d("MireVikSDK", "AdCaching: saveData: rvAdTypeViewsInRvAdPlacement: " + rvAdTypeViewsInRvAdPlacement);
            Logger.d("MireVikSDK", "AdCaching: saveData: rvAdTypeRequests: " + rvAdTypeRequests);
            Logger.d("MireVikSDK", "AdCaching: saveData: rvAdTypeLoads: " + rvAdTypeLoads);
            Logger.d("MireVikSDK", "AdCaching: saveData: rvAdTypeLoadFails: " + rvAdTypeLoadFails);
            Logger.d("MireVikSDK", "AdCaching: saveData: rvAdTypeViewsTotal: " + rvAdTypeViewsTotal);
            Logger.d("MireVikSDK", "AdCaching: saveData: rvAdTypeDestroys: " + rvAdTypeDestroys);
            Logger.d("MireVikSDK", "AdCaching: saveData: numHardLaunchesDone: " + numHardLaunchesDone);
            Logger.d("MireVikSDK", "AdCaching: saveData: numMultipliersChangedPerBucket: " + numMultipliersChangedPerBucket);
            Logger.d("MireVikSDK", "AdCaching: saveData: loadBucketDataForItAdPlacement: " + loadBucketDataForItAdPlacement);
        } catch (Exception e) {
            Logger.d("MireVikSDK", "AdCaching: saveData: exception: " + e);
        }
    }

    /**
     * Succeeds at most once, and only when the caching flag is on. Saved state is restored first,
     * then the runtime config is initialised for the chosen variant. Only when that succeeds is
     * the launch counted, initDone set and eligibility checked. On failure initDone stays false,
     * so a later call repeats loadData and the runtime init.
     */
    public void init() {
        if (!initDone && Constants.GetIsAdCachingEnabled()) {
            loadData();

            int experimentId = ExperimentManager.getInstance().getChosenVariant("ads_ab_infra_it");
            Logger.d("MireVikSDK", "AdCaching: init: experiment: " + experimentId);

            boolean runtimesInit = adCachingRuntimeObj.init(experimentId);
            Logger.d("MireVikSDK", "AdCaching: init: runtimes: " + runtimesInit);

            if (runtimesInit) {
                numHardLaunchesDone += 1;
                initDone = true;
                checkEligibility();
            }
        }
    }

    /**
     * Evaluates the two switches separately and only ever turns them on. The it switch needs at
     * least 10 historic interstitial impressions and a calendar day at or past a non-negative
     * minimum cohort; turning it on also reconciles the stored multipliers with the config. The rv
     * switch needs its config switch at 1, the cohort and the session impression minimum, then
     * either a low 7-day rv impression average or a low rv-to-it ratio.
     */
    public void checkEligibility() {
        if (!initDone || (isItAdTypeOnForItPlacement && isRvAdTypeOnForItPlacement)) {
            return;
        }

        int userCalendarDay = User.getInstance().userData.calendarDay;

        try {
            if (!isItAdTypeOnForItPlacement) {
                Logger.d("MireVikSDK", "AdCaching: checkEligibility: isItAdTypeOnForItPlacement: " + HistoricData.getInstance().getCountOfImpsForAdPlacement("interstitial") + " " + userCalendarDay);
                // A negative minimum cohort keeps the it switch off whatever the day: -1 fails the
                // second test even with 50 impressions.
                if (HistoricData.getInstance().getCountOfImpsForAdPlacement("interstitial") >= 10 &&
                        adCachingRuntimeObj.itAdTypeInItPlacementMinCohort >= 0 && userCalendarDay >= adCachingRuntimeObj.itAdTypeInItPlacementMinCohort) {
                    Logger.d("MireVikSDK", "AdCaching: checkEligibility: isItAdTypeOnForItPlacement: on");
                    isItAdTypeOnForItPlacement = true;
                    isFeatureEnabled = true;

                    // check and update multip data
                    checkAndUpdateItAdTypeMultipliersData();
                }
            }

            if (!isRvAdTypeOnForItPlacement) {
                Logger.d("MireVikSDK", "AdCaching: checkEligibility: isRvAdTypeOnForItPlacement: " + userCalendarDay + " " + numRvAdPlacementImpsInSession);
                if (adCachingRuntimeObj.rvAdTypeInItPlacementSwitch == 1 &&
                        userCalendarDay >= adCachingRuntimeObj.rvAdTypeInItPlacementMinCohort &&
                        numRvAdPlacementImpsInSession >= adCachingRuntimeObj.rvAdTypeInItPlacementMinRvPlacementImpsInSession) {
                    double avgImpsForRvAdPlacement = HistoricData.getInstance().getAvgImpsForAdPlacementForLastNDauDays("rewarded_video", 7);
                    double avgImpsForItAdPlacement = HistoricData.getInstance().getAvgImpsForAdPlacementForLastNDauDays("interstitial", 7);
                    // The ratio divides by the it average, which may be zero. Its result is used
                    // only when that average is positive, so a zero divisor never decides the
                    // outcome.
                    double rvAdRatio = avgImpsForRvAdPlacement / avgImpsForItAdPlacement;
                    Logger.d("MireVikSDK", "AdCaching: checkEligibility: isRvAdTypeOnForItPlacement: " + avgImpsForRvAdPlacement + " " + avgImpsForItAdPlacement + " " + rvAdRatio);
                    // Either test is enough. For example, rv 3.0 and it 10.0 give a ratio of 0.3;
                    // with a max average of 2 and a max ratio of 0.5, the first test fails but the
                    // ratio passes, so rv turns on.
                    if (avgImpsForRvAdPlacement < adCachingRuntimeObj.rvAdTypeInItPlacementMaxAvgRvPlacementImps ||
                            (avgImpsForItAdPlacement > 0 && rvAdRatio < adCachingRuntimeObj.rvAdTypeInItPlacementMaxRvItRatio)) {
                        Logger.d("MireVikSDK", "AdCaching: checkEligibility: isRvAdTypeOnForItPlacement: on");
                        isRvAdTypeOnForItPlacement = true;
                        isFeatureEnabled = true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Mediation: AdCaching: checkEligibility: exception: " + e);
        }
    }

    /**
     * Brings the stored multipliers in line with the config list. With nothing stored, every
     * bucket starts from its config string. Otherwise, each bucket present in both whose config
     * changed is rescaled as new times current over old, capped at 2.0, so tuning already done
     * carries over. Buckets the config added are seeded, and buckets it dropped are removed from
     * every per-bucket map.
     */
    private void checkAndUpdateItAdTypeMultipliersData() {
        try {
            // Empty or missing old multipliers rebuild all five per-bucket maps from scratch,
            // dropping any counts or statistics that loadData restored.
            if (itAdTypeOldMultipliersOnLoadBucket == null || itAdTypeOldMultipliersOnLoadBucket.isEmpty()) {
                // no stored multipliers yet: start every bucket from the runtime config
                itAdTypeOldMultipliersOnLoadBucket = new HashMap<>();
                itAdTypeCurMultipliersOnLoadBucket = new HashMap<>();
                itAdTypeNumRequestsOnLoadBucket = new HashMap<>();
                numMultipliersChangedPerBucket = new HashMap<>();
                loadBucketDataForItAdPlacement = new HashMap<>();
                for (int i = 0; i < adCachingRuntimeObj.floorMultipliersPerBucket.size(); ++i) {
                    String floorMultipliers = adCachingRuntimeObj.floorMultipliersPerBucket.get(i);
                    itAdTypeOldMultipliersOnLoadBucket.put(i, floorMultipliers);
                    itAdTypeCurMultipliersOnLoadBucket.put(i, floorMultipliers);
                    numMultipliersChangedPerBucket.put(i, 0);

                    AdCachingLoadBucketDataForItPlacement adCachingLoadBucketDataForItPlacement = new AdCachingLoadBucketDataForItPlacement();
                    adCachingLoadBucketDataForItPlacement.itAdTypeStartMultipliers = floorMultipliers;
                    loadBucketDataForItAdPlacement.put(i, adCachingLoadBucketDataForItPlacement);

                    // A string that does not split into exactly two '&' parts gives a first
                    // multiplier of zero, and so a batch of 5 requests.
                    List<String> floorMultipliersList = Arrays.asList(floorMultipliers.split("&"));
                    double floorMultiplier1 = floorMultipliersList.size() == 2 ? Double.parseDouble(floorMultipliersList.get(0)) : 0.0;
                    // The batch size rounds the first multiplier to two decimals, multiplies by
                    // 20, adds 5, floors and caps at 50. For 1.00 that is 25 requests before the
                    // first fill-rate check, and the cap is reached from 2.25.
                    itAdTypeNumRequestsOnLoadBucket.put(i, Math.min(50, (int) Math.floor((Math.round(floorMultiplier1 * 100.0) / 100.0) * 20.0 + 5.0)));
                }

                for (Map.Entry<Integer, String> entry : itAdTypeCurMultipliersOnLoadBucket.entrySet()) {
                    Logger.d("MireVikSDK", "AdCaching: checkAndUpdateItAdTypeMultipliersData: itAdTypeCurMultipliersOnLoadBucket: new data: " + entry.getKey() + " " + entry.getValue());
                }
                for (Map.Entry<Integer, String> entry : itAdTypeOldMultipliersOnLoadBucket.entrySet()) {
                    Logger.d("MireVikSDK", "AdCaching: checkAndUpdateItAdTypeMultipliersData: itAdTypeOldMultipliersOnLoadBucket: new data: " + entry.getKey() + " " + entry.getValue());
                }
                for (Map.Entry<Integer, Integer> entry : itAdTypeNumRequestsOnLoadBucket.entrySet()) {
                    Logger.d("MireVikSDK", "AdCaching: checkAndUpdateItAdTypeMultipliersData: itAdTypeNumRequestsOnLoadBucket: new data: " + entry.getKey() + " " + entry.getValue());
                }
            } else {
                // scale the current multipliers by the change between the stored and the configured ones
                int numNewBuckets = adCachingRuntimeObj.floorMultipliersPerBucket.size();
                // Sizes are taken before the loops below add or remove keys, so the seeding and
                // removal ranges use the sizes as they were on entry.
                int numOldBuckets = itAdTypeOldMultipliersOnLoadBucket.size();

                // Entries are looked up by index from zero, so buckets are expected to be keyed 0
                // to size minus 1; any missing string is skipped by the null check below.
                for (int i = 0; i < adCachingRuntimeObj.floorMultipliersPerBucket.size() && i < itAdTypeOldMultipliersOnLoadBucket.size(); ++i) {
                    String oldMultipliers = itAdTypeOldMultipliersOnLoadBucket.get(i);
                    String newMultipliers = adCachingRuntimeObj.floorMultipliersPerBucket.get(i);
                    String curMultipliers = itAdTypeCurMultipliersOnLoadBucket.get(i);

                    if (oldMultipliers == null || newMultipliers == null || curMultipliers == null) {
                        continue;
                    }

                    // Only a changed config string triggers rescaling; an equal one leaves the
                    // current multipliers, batch counts and change counts alone.
                    if (!oldMultipliers.equals(newMultipliers)) {
                        double newMultiplier1 = 0.0;
                        double newMultiplier2 = 0.0;
                        List<String> newMultipliersList = Arrays.asList(newMultipliers.split("&"));
                        if (newMultipliersList.size() == 2) {
                            newMultiplier1 = Double.parseDouble(newMultipliersList.get(0));
                            newMultiplier2 = Double.parseDouble(newMultipliersList.get(1));
                        }

                        double oldMultiplier1 = 0.0;
                        double oldMultiplier2 = 0.0;
                        List<String> oldMultipliersList = Arrays.asList(oldMultipliers.split("&"));
                        if (oldMultipliersList.size() == 2) {
                            oldMultiplier1 = Double.parseDouble(oldMultipliersList.get(0));
                            oldMultiplier2 = Double.parseDouble(oldMultipliersList.get(1));
                        }

                        double curMultiplier1 = 0.0;
                        double curMultiplier2 = 0.0;
                        List<String> curMultipliersList = Arrays.asList(curMultipliers.split("&"));
                        if (curMultipliersList.size() == 2) {
                            curMultiplier1 = Double.parseDouble(curMultipliersList.get(0));
                            curMultiplier2 = Double.parseDouble(curMultipliersList.get(1));
                        }

                        // A zero old value, whether parsed or from a malformed string, would be a
                        // zero divisor. Treating old and current as 1 makes the result just the
                        // new value: old "0&1.00", new "1.20&0.90" and current "0.80&1.10" give
                        // 1.20 and 0.99.
                        if (oldMultiplier1 == 0.0) {
                            oldMultiplier1 = 1.0;
                            curMultiplier1 = 1.0;
                        }
                        if (oldMultiplier2 == 0.0) {
                            oldMultiplier2 = 1.0;
                            curMultiplier2 = 1.0;
                        }

                        // Example without zeros: old "1.00&1.00", new "1.50&1.00" and current
                        // "1.60&0.90" give min(2.0, 2.4) = 2.00 and 0.90. The fill-rate adjustment
                        // in getFloorAndTimeToRequestForItAdType applies no such cap.
                        double updatedMultiplier1 = Math.min(2.0, newMultiplier1 * curMultiplier1 / oldMultiplier1);
                        double updatedMultiplier2 = Math.min(2.0, newMultiplier2 * curMultiplier2 / oldMultiplier2);

                        // Locale.US keeps the decimal separator a dot, which the later split on
                        // '&' and Double.parseDouble rely on when the string is read back.
                        itAdTypeCurMultipliersOnLoadBucket.put(i, String.format(Locale.US, "%.2f&%.2f", updatedMultiplier1, updatedMultiplier2));
                        // The new config string becomes the baseline for the next comparison, so
                        // the same config change is not applied twice.
                        itAdTypeOldMultipliersOnLoadBucket.put(i, newMultipliers);

                        itAdTypeNumRequestsOnLoadBucket.put(i, Math.min(50, (int) Math.floor((Math.round(updatedMultiplier1 * 100.0) / 100.0) * 20.0 + 5.0)));
                        numMultipliersChangedPerBucket.merge(i, 1, Integer::sum);
                    }
                }

                // Seeds the buckets the config added, in the same way as a fresh start; the range
                // is empty when the config did not grow.
                for (int i = numOldBuckets; i < numNewBuckets; ++i) {
                    String floorMultipliers = adCachingRuntimeObj.floorMultipliersPerBucket.get(i);
                    itAdTypeOldMultipliersOnLoadBucket.put(i, floorMultipliers);
                    itAdTypeCurMultipliersOnLoadBucket.put(i, floorMultipliers);
                    numMultipliersChangedPerBucket.put(i, 0);

                    AdCachingLoadBucketDataForItPlacement adCachingLoadBucketDataForItPlacement = new AdCachingLoadBucketDataForItPlacement();
                    adCachingLoadBucketDataForItPlacement.itAdTypeStartMultipliers = floorMultipliers;
                    loadBucketDataForItAdPlacement.put(i, adCachingLoadBucketDataForItPlacement);

                    List<String> floorMultipliersList = Arrays.asList(floorMultipliers.split("&"));
                    double floorMultiplier1 = floorMultipliersList.size() == 2 ? Double.parseDouble(floorMultipliersList.get(0)) : 0.0;
                    itAdTypeNumRequestsOnLoadBucket.put(i, Math.min(50, (int) Math.floor((Math.round(floorMultiplier1 * 100.0) / 100.0) * 20.0 + 5.0)));
                }

                // Drops buckets beyond the config's length from every per-bucket map; the range is
                // empty when the config did not shrink.
                for (int i = numNewBuckets; i < numOldBuckets; ++i) {
                    itAdTypeOldMultipliersOnLoadBucket.remove(i);
                    itAdTypeCurMultipliersOnLoadBucket.remove(i);
                    numMultipliersChangedPerBucket.remove(i);
                    loadBucketDataForItAdPlacement.remove(i);
                    itAdTypeNumRequestsOnLoadBucket.remove(i);
                }

                for (Map.Entry<Integer, String> entry : itAdTypeCurMultipliersOnLoadBucket.entrySet()) {
                    Logger.d("MireVikSDK", "AdCaching: checkAndUpdateItAdTypeMultipliersData: itAdTypeCurMultipliersOnLoadBucket: changed data: " + entry.getKey() + " " + entry.getValue());
                }
                for (Map.Entry<Integer, String> entry : itAdTypeOldMultipliersOnLoadBucket.entrySet()) {
                    Logger.d("MireVikSDK", "AdCaching: checkAndUpdateItAdTypeMultipliersData: itAdTypeOldMultipliersOnLoadBucket: changed data: " + entry.getKey() + " " + entry.getValue());
                }
                for (Map.Entry<Integer, Integer> entry : itAdTypeNumRequestsOnLoadBucket.entrySet()) {
                    Logger.d("MireVikSDK", "AdCaching: checkAndUpdateItAdTypeMultipliersData: itAdTypeNumRequestsOnLoadBucket: changed data: " + entry.getKey() + " " + entry.getValue());
                }
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Mediation: AdCaching: checkAndUpdateItAdTypeMultipliersData: exception: " + e);
        }
    }

    public boolean getAdCachingIsFeatureInitDone() {
        return initDone;
    }

    public boolean getAdCachingIsFeatureEnabled() {
        return isFeatureEnabled;
    }

    /**
     * Both switch getters also require the feature flag, which checkEligibility always sets
     * together with either switch.
     */
    public boolean getAdCachingIsItAdTypeOnForItPlacement() {
        return isFeatureEnabled && isItAdTypeOnForItPlacement;
    }

    /**
     * One less than the configured maximum of loaded ads for the placement, and zero before init:
     * a maximum of 3 gives 2.
     */
    public int getMaxAdUnitCountForItAdType() {
        if (!initDone) {
            return 0;
        }
        return adCachingRuntimeObj.maxLoadedAdsAllowedForItAdPlacement - 1;
    }

    public boolean getAdCachingIsRvAdTypeOnForItPlacement() {
        return isFeatureEnabled && isRvAdTypeOnForItPlacement;
    }

    public boolean getAdCachingIsItAndRvAdTypeOnForItPlacement() {
        return isFeatureEnabled && isItAdTypeOnForItPlacement && isRvAdTypeOnForItPlacement;
    }

    /**
     * Returns the neutral 1.0 while rv ads cannot fill the it placement, so multiplying a CPM by
     * it then leaves the CPM unchanged.
     */
    public double getAdCachingRvAdTypeMultiplierForItPlacement() {
        return isFeatureEnabled && isRvAdTypeOnForItPlacement ? adCachingRuntimeObj.rvAdTypeInItPlacementCpmMultiplier : 1.0;
    }

    public double getAdCachingItAdTypeFloorMultiplier1() {
        return itAdTypeCurFloorMultiplier1;
    }

    public double getAdCachingItAdTypeFloorMultiplier2() {
        return itAdTypeCurFloorMultiplier2;
    }

    /**
     * Counts loaded it-type ads from the mediation bridge, and adds loaded rv-type ads only while
     * rv ads may fill the it placement.
     */
    public int getNumAdsLoadedForItPlacement() {
        int adsLoadedPool = Mediation.getInstance().getMediationBridgeInstance().getNumAdsLoadedForItAdType();
        if (getAdCachingIsRvAdTypeOnForItPlacement()) {
            adsLoadedPool += Mediation.getInstance().getMediationBridgeInstance().getNumAdsLoadedForRvAdType();
        }
        return adsLoadedPool;
    }

    /**
     * The bucket is the loaded pool capped by the configured maximum: 5 loaded with a maximum of 3
     * gives bucket 3, so buckets run from 0 to the maximum. It is always 0 while the feature is
     * off. The pool is queried twice, once for the log line.
     */
    public int getItAdPlacementLoadBucket() {
        if (!isFeatureEnabled) {
            return 0;
        }

        Logger.d("MireVikSDK", "AdCaching: getItAdPlacementLoadBucket: " + Math.min(getNumAdsLoadedForItPlacement(), adCachingRuntimeObj.maxLoadedAdsAllowedForItAdPlacement));
        return Math.min(getNumAdsLoadedForItPlacement(), adCachingRuntimeObj.maxLoadedAdsAllowedForItAdPlacement);
    }

    /**
     * A trigger value of 1 means destroying after a load. An "interstitial" load needs the it
     * switch, a "rewarded_video" load needs the rv switch, and any other type gets false. The pool
     * must also have reached the configured minimum: with a minimum of 3, a load that leaves 2 ads
     * does not trigger.
     */
    public boolean shouldTriggerDestroyLogicPostAdLoad(String adType) {
        boolean shouldTrigger = false;
        if (!isFeatureEnabled) {
            return shouldTrigger;
        }

        if (adType.equals("interstitial")) {
            shouldTrigger = getAdCachingIsItAdTypeOnForItPlacement();
        } else if (adType.equals("rewarded_video")) {
            shouldTrigger = getAdCachingIsRvAdTypeOnForItPlacement();
        }
        Logger.d("MireVikSDK", "AdCaching: shouldTriggerDestroyLogicPostAdLoad: " + shouldTrigger + " " + adCachingRuntimeObj.destroyLogicTrigger + " " + getNumAdsLoadedForItPlacement() + " " + adCachingRuntimeObj.destroyLogicOnLoadMinAdsLoaded);
        return shouldTrigger && adCachingRuntimeObj.destroyLogicTrigger == 1 && getNumAdsLoadedForItPlacement() >= adCachingRuntimeObj.destroyLogicOnLoadMinAdsLoaded;
    }

    /**
     * True only when the config picks the after-close trigger, value 0. Value 1 belongs to
     * shouldTriggerDestroyLogicPostAdLoad, so the two never both hold.
     */
    public boolean shouldTriggerDestroyLogicPostAdClose() {
        if (!isFeatureEnabled) {
            return false;
        }

        Logger.d("MireVikSDK", "AdCaching: shouldTriggerDestroyLogicPostAdClose: " + (adCachingRuntimeObj.destroyLogicTrigger == 0));
        return adCachingRuntimeObj.destroyLogicTrigger == 0;
    }

    /**
     * Counts down one pending request for a bucket and stops at zero; a bucket without an entry is
     * ignored. A bucket's fill rate is evaluated only once its count is zero, so this pace sets
     * how often its multipliers can move.
     */
    public void updateItAdTypeRequestDataOnLoadBucket(int mediationLoadBucket) {
        if (!isFeatureEnabled) {
            return;
        }

        if (itAdTypeNumRequestsOnLoadBucket != null && itAdTypeNumRequestsOnLoadBucket.containsKey(mediationLoadBucket)) {
            Integer numRequestsInCurBatch = itAdTypeNumRequestsOnLoadBucket.get(mediationLoadBucket);
            if (numRequestsInCurBatch != null && numRequestsInCurBatch > 0) {
                --numRequestsInCurBatch;
                itAdTypeNumRequestsOnLoadBucket.put(mediationLoadBucket, numRequestsInCurBatch);

                Logger.d("MireVikSDK", "AdCaching: updateItAdTypeRequestDataOnLoadBucket: " + mediationLoadBucket + " " + numRequestsInCurBatch);
            }
        }
    }

    // pair.first -> floor, pair.second.first -> timeToRequest, pair.second.second -> numAdLoadFailsUntilNow
    public Pair<Double, Pair<Integer, Integer>> getFloorAndTimeToRequestForAdType(String adType, int numAdLoadFailsUntilNow, String reason) {
        // While the feature is off, the floor is -1.0 and the delay 0, the same values returned
        // whenever no floor is computed. The fail count passes through unchanged.
        if (!isFeatureEnabled) {
            return new Pair<>(-1.0, new Pair<>(0, numAdLoadFailsUntilNow));
        }

        Logger.d("MireVikSDK", "AdCaching: getFloorAndTimeToRequestForAdType: " + adType + " " + numAdLoadFailsUntilNow);
        // An "interstitial" request gets a computed floor when the it switch is on. A
        // "rewarded_video" request gets no floor but a delay of 2, and only when both switches are
        // on. Every other case falls through to the default pair.
        switch (adType) {
            case "interstitial": {
                if (getAdCachingIsItAdTypeOnForItPlacement()) {
                    return getFloorAndTimeToRequestForItAdType(numAdLoadFailsUntilNow, reason);
                }
                break;
            }
            case "rewarded_video": {
                if (getAdCachingIsItAndRvAdTypeOnForItPlacement()) {
                    return new Pair<>(-1.0, new Pair<>(2, numAdLoadFailsUntilNow));
                }
                break;
            }
        }

        return new Pair<>(-1.0, new Pair<>(0, numAdLoadFailsUntilNow));
    }

    // pair.first -> floor, pair.second.first -> timeToRequest, pair.second.second -> numAdLoadFailsUntilNow
    private Pair<Double, Pair<Integer, Integer>> getFloorAndTimeToRequestForItAdType(int numAdLoadFailsUntilNow, String reason) {
        // Cleared first, so the floor multiplier getters read zero unless this call reaches the
        // floor computation.
        itAdTypeCurFloorMultiplier1 = 0.0;
        itAdTypeCurFloorMultiplier2 = 0.0;
        Double floor = -1.0;
        int timeToRequest = 0;
        try {
            int userLoadBucket = getItAdPlacementLoadBucket();
            // For example, bucket 4 with three multiplier entries uses bucket 2. With no entries
            // the index becomes -1, the lookup below returns null and the default pair is
            // returned.
            if (userLoadBucket >= itAdTypeCurMultipliersOnLoadBucket.size()) {
                // out of min of floor multiplier & timeToLoad config, pick the highest one
                userLoadBucket = itAdTypeCurMultipliersOnLoadBucket.size() - 1;
            }
            Logger.d("MireVikSDK", "AdCaching: getFloorAndTimeToRequestForItAdType: user load bucket: " + userLoadBucket);

            String floorMultipliers = itAdTypeCurMultipliersOnLoadBucket.get(userLoadBucket);
            if (floorMultipliers == null) {
                return new Pair<>(floor, new Pair<>(0, numAdLoadFailsUntilNow));
            }

            // The delay config for the bucket is two integers joined by '&', split further down
            // into a minimum and a maximum.
            String timeToLoadPerLoadBucket = adCachingRuntimeObj.timeToLoadPerBucket.get(userLoadBucket);
            if (timeToLoadPerLoadBucket == null) {
                return new Pair<>(floor, new Pair<>(0, numAdLoadFailsUntilNow));
            }

            double multiplier1 = 0.0;
            double multiplier2 = 0.0;
            List<String> multipliers = Arrays.asList(floorMultipliers.split("&"));
            // Any string without exactly two parts leaves both multipliers at zero, which makes
            // the computed floor zero.
            if (multipliers.size() == 2) {
                multiplier1 = Double.parseDouble(multipliers.get(0));
                multiplier2 = Double.parseDouble(multipliers.get(1));
            }
            Logger.d("MireVikSDK", "AdCaching: getFloorAndTimeToRequestForItAdType: current floor multipliers: " + multiplier1 + " " + multiplier2);

            // Returns -1 while the bucket's request batch is still counting down; in that case the
            // multipliers stay as they are.
            double rollingFillRate = getRollingFillRateForItAdType(userLoadBucket, multiplier1);
            Logger.d("MireVikSDK", "AdCaching: getFloorAndTimeToRequestForItAdType: rollingFillRate: " + rollingFillRate + " " + adCachingRuntimeObj.fillRateMinPerBucket + " " + adCachingRuntimeObj.fillRateMaxPerBucket);
            // Adjusts only when a rate is available and the bucket has an entry in all four tuning
            // lists. Example: min 0.4, max 0.8, decrease 0.9 and increase 1.1 with multipliers
            // 1.00 and 1.20. A rate of 0.3 gives 0.90 and 1.08, a rate of 0.9 gives 1.10 and 1.32,
            // and 0.6 leaves them as they are.
            if (rollingFillRate != -1 && userLoadBucket < adCachingRuntimeObj.fillRateMinPerBucket.size() && userLoadBucket < adCachingRuntimeObj.floorAdjDecPerBucket.size() && userLoadBucket < adCachingRuntimeObj.fillRateMaxPerBucket.size() && userLoadBucket < adCachingRuntimeObj.floorAdjIncPerBucket.size()) {
                if (rollingFillRate < adCachingRuntimeObj.fillRateMinPerBucket.get(userLoadBucket)) {
                    // decrease request floor
                    multiplier1 *= adCachingRuntimeObj.floorAdjDecPerBucket.get(userLoadBucket);
                    multiplier2 *= adCachingRuntimeObj.floorAdjDecPerBucket.get(userLoadBucket);
                    // Zeroing the fail count restarts the retry backoff from the minimum time, and
                    // the zero is handed back to the caller in the returned pair.
                    numAdLoadFailsUntilNow = 0;
                    // Only the stored string is rounded to two decimals; the floor below uses the
                    // unrounded local values.
                    itAdTypeCurMultipliersOnLoadBucket.put(userLoadBucket, String.format(Locale.US, "%.2f&%.2f", multiplier1, multiplier2));

                    AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(userLoadBucket);
                    if (loadBucketData != null) {
                        loadBucketData.itAdTypeNumMultipliersDecrease += 1;
                    }
                    // Restarting the batch from the new first multiplier means the next evaluation
                    // waits for that many further requests: 0.90 gives 23.
                    itAdTypeNumRequestsOnLoadBucket.put(userLoadBucket, Math.min(50, (int) Math.floor((Math.round(multiplier1 * 100.0) / 100.0) * 20.0 + 5.0)));
                    numMultipliersChangedPerBucket.merge(userLoadBucket, 1, Integer::sum);

                    Logger.d("MireVikSDK", "AdCaching: getFloorAndTimeToRequestForItAdType: rollingFillRate: min condition ran: " + multiplier1 + " " + multiplier2);
                } else if (rollingFillRate > adCachingRuntimeObj.fillRateMaxPerBucket.get(userLoadBucket)) {
                    // increase request floor
                    multiplier1 *= adCachingRuntimeObj.floorAdjIncPerBucket.get(userLoadBucket);
                    multiplier2 *= adCachingRuntimeObj.floorAdjIncPerBucket.get(userLoadBucket);
                    itAdTypeCurMultipliersOnLoadBucket.put(userLoadBucket, String.format(Locale.US, "%.2f&%.2f", multiplier1, multiplier2));

                    AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(userLoadBucket);
                    if (loadBucketData != null) {
                        loadBucketData.itAdTypeNumMultipliersIncrease += 1;
                    }
                    itAdTypeNumRequestsOnLoadBucket.put(userLoadBucket, Math.min(50, (int) Math.floor((Math.round(multiplier1 * 100.0) / 100.0) * 20.0 + 5.0)));
                    numMultipliersChangedPerBucket.merge(userLoadBucket, 1, Integer::sum);

                    Logger.d("MireVikSDK", "AdCaching: getFloorAndTimeToRequestForItAdType: rollingFillRate: max condition ran: " + multiplier1 + " " + multiplier2);
                } else {
                    // Inside the band the multipliers stay, but the batch still restarts, so the
                    // bucket is re-evaluated only after another full batch.
                    itAdTypeNumRequestsOnLoadBucket.put(userLoadBucket, Math.min(50, (int) Math.floor((Math.round(multiplier1 * 100.0) / 100.0) * 20.0 + 5.0)));
                }
            }

            // The base value is the 7-day average CPM of the interstitial placement from
            // HistoricData.
            double lastHourImpsForItAdPlacement = HistoricData.getInstance().getAvgCpmForAdPlacementForLastNDauDays("interstitial", 7);
            double maxLoadedCpmForItAdPlacement = Mediation.getInstance().getMediationBridgeInstance().getMaxLoadedCpmForItPlacement();
            // When the highest loaded CPM is zero, the floor is the average times the first
            // multiplier; otherwise it is the lower of that and the highest loaded CPM times the
            // second. Example: average 2.0, first 0.8, highest loaded 1.5, second 1.1 gives
            // min(1.6, 1.65) = 1.6.
            floor = maxLoadedCpmForItAdPlacement == 0 ? lastHourImpsForItAdPlacement * multiplier1 : Math.min(lastHourImpsForItAdPlacement * multiplier1, maxLoadedCpmForItAdPlacement * multiplier2);
            itAdTypeCurFloorMultiplier1 = multiplier1;
            itAdTypeCurFloorMultiplier2 = multiplier2;
            Logger.d("MireVikSDK", "AdCaching: getFloorAndTimeToRequestForItAdType: floor calculated: " + floor + " " + lastHourImpsForItAdPlacement + " " + maxLoadedCpmForItAdPlacement);

            List<String> timeToLoad = Arrays.asList(timeToLoadPerLoadBucket.split("&"));
            int minTime = 0;
            int maxTime = 0;
            if (timeToLoad.size() == 2) {
                minTime = Integer.parseInt(timeToLoad.get(0));
                maxTime = Integer.parseInt(timeToLoad.get(1));
            }

            // Exponential backoff capped at the maximum: with "5&60" and 3 fails the delay is
            // min(5*8, 60) = 40. For reason "ad_load_fail" one fewer doubling is used, giving 20,
            // and zero fails gives the minimum either way.
            timeToRequest = (int) Math.min(minTime * Math.pow(2, numAdLoadFailsUntilNow), maxTime);
            if (reason != null && reason.equals("ad_load_fail")) {
                timeToRequest = (int) Math.min(minTime * Math.pow(2, numAdLoadFailsUntilNow > 0 ? numAdLoadFailsUntilNow - 1 : numAdLoadFailsUntilNow), maxTime);
            }
            Logger.d("MireVikSDK", "AdCaching: getFloorAndTimeToRequestForItAdType: time to load: " + timeToRequest + " " + minTime + " " + maxTime + " " + numAdLoadFailsUntilNow);

            // A negative cap disables this check. Past the cap, the floor drops to 0.0 and the
            // backoff restarts from the minimum: cap 2 with 3 fails gives 5*2^0 = 5, and 4 fails
            // give 10. Unlike the fill-rate path, this path returns the fail count unchanged.
            int loadFailReloadCapPerLoadBucket = adCachingRuntimeObj.reloadCapPerBucket.get(userLoadBucket);
            if (loadFailReloadCapPerLoadBucket >= 0 && numAdLoadFailsUntilNow > loadFailReloadCapPerLoadBucket) {
                timeToRequest = (int) Math.min(minTime * Math.pow(2, numAdLoadFailsUntilNow - loadFailReloadCapPerLoadBucket - 1), maxTime);
                floor = 0.0;
                Logger.d("MireVikSDK", "AdCaching: getFloorAndTimeToRequestForItAdType: reload cap hit: " + numAdLoadFailsUntilNow + " " + loadFailReloadCapPerLoadBucket + " " + floor + " " + timeToRequest);
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Mediation: AdCaching: getFloorAndTimeToRequestForItAdType: exception: " + e);
        }

        // After an exception, the pair holds whatever floor and delay were set before it, which is
        // -1.0 and 0 if none were.
        return new Pair<>(floor, new Pair<>(timeToRequest, numAdLoadFailsUntilNow));
    }

    // -1 => not enough data for requests
    private double getRollingFillRateForItAdType(int mediationLoadBucket, double floorMultiplier1) {
        if (itAdTypeNumRequestsOnLoadBucket == null) {
            return -1;
        }

        try {
            // Uses the same clamping to the last bucket as the floor method, here by the size of
            // the pending-request map.
            if (mediationLoadBucket >= itAdTypeNumRequestsOnLoadBucket.size()) {
                mediationLoadBucket = itAdTypeNumRequestsOnLoadBucket.size() - 1;
            }

            Integer numRequestsInCurBatch = itAdTypeNumRequestsOnLoadBucket.get(mediationLoadBucket);
            Logger.d("MireVikSDK", "AdCaching: getRollingFillRateForItAdType: num requests pending: " + numRequestsInCurBatch + " " + mediationLoadBucket);
            // A bucket without an entry, or with requests still pending, gives no rate; only a
            // count of zero or less lets the rate be computed.
            if (numRequestsInCurBatch == null || numRequestsInCurBatch > 0) {
                return -1;
            }

            List<Double> weights = new ArrayList<>();
            List<Double> fillRates = new ArrayList<>();
            double rollingFillRateNumerator = 0.0;
            double denominator = 0.0;
            // The same batch formula is passed to HistoricData as the per-day impression
            // threshold, so a first multiplier of 1.00 asks with 25.
            int numImpsPerDayToUseFillRate = Math.min(50, (int) Math.floor((Math.round(floorMultiplier1 * 100.0) / 100.0) * 20.0 + 5.0));
            // Looks five days back, n = 0 to 4, with weights exp(-k*n), where k is the configured
            // decay factor. With k = 1 the weights are 1, 0.368 and 0.135, and the last two fall
            // under 0.05 and become zero. Day fill rates 0.6, 0.5 and 0.4 then give 0.838 / 1.503,
            // about 0.558.
            for (int i = 1; i <= 5; ++i) {
                int n = i - 1;
                double weight = Math.exp(-1 * adCachingRuntimeObj.exponentialDecayFactor * n);
                // consider weight 0 if weight is < 0.05
                weight = weight < 0.05 ? 0.0 : weight;

                double fillRate = HistoricData.getInstance().getFillRateForAdTypeAndAdLoadBucket("interstitial", mediationLoadBucket, n, numImpsPerDayToUseFillRate);
                // A day without data contributes neither weight nor rate, so the average covers
                // only the days that have data.
                if (fillRate == -1) {
                    weight = 0.0;
                    fillRate = 0.0;
                }
                denominator += weight;
                weights.add(weight);
                fillRates.add(fillRate);
                Logger.d("MireVikSDK", "AdCaching: getRollingFillRateForItAdType: data: " + denominator + " " + weight + " " + fillRate);
            }

            // Day 0 always weighs 1, so the sum is zero only when day 0 has no data and no other
            // day adds weight. Every stored rate is then 0.0, so the result is 0.0, which falls
            // below any positive minimum and lowers the multipliers.
            if (denominator == 0) {
                // to handle divide by 0 case when there is no data for any previous day
                weights = new ArrayList<>(Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0));
                denominator = 5;
            }

            for (int i = 0; i < 5; ++i) {
                rollingFillRateNumerator += weights.get(i) * fillRates.get(i);
            }

            double rollingFillRate = rollingFillRateNumerator / denominator;
            Logger.d("MireVikSDK", "AdCaching: getRollingFillRateForItAdType: fill rate calculated: " + rollingFillRateNumerator + " " + denominator + " " + rollingFillRate);
            return rollingFillRate;
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Mediation: AdCaching: getRollingFillRateForItAdType: exception: " + e);
        }

        return -1;
    }

    /**
     * Destroys up to the bucket's configured number of loaded ads. It first counts loaded rv and
     * it ads among the placement's sorted units. It then destroys an ad only if its type still has
     * more loaded than the configured minimum and its CPM is positive and below the type's
     * multiplier times the 7-day average CPM of that type's placement.
     */
    public void checkAndDestroyAdsForItAdPlacement() {
        if (!isFeatureEnabled) {
            return;
        }

        try {
            int userLoadBucket = getItAdPlacementLoadBucket();
            if (userLoadBucket >= adCachingRuntimeObj.numAdsDestroyPerBucket.size()) {
                // out of min of floor multiplier & timeToLoad config, pick the highest one
                userLoadBucket = adCachingRuntimeObj.numAdsDestroyPerBucket.size() - 1;
            }

            // A value of zero or less skips the destroy loop entirely, though the counting loop
            // below still runs.
            int numAdsToDestroy = adCachingRuntimeObj.numAdsDestroyPerBucket.get(userLoadBucket);
            Logger.d("MireVikSDK", "AdCaching: checkAndDestroyAdsForItAdPlacement: user load bucket: " + userLoadBucket + " " + numAdsToDestroy);
            int numRvAdsLoaded = 0;
            int numItAdsLoaded = 0;

            MediationBridge mediationBridgeObj = Mediation.getInstance().getMediationBridgeInstance();
            List<String> sortedAdUnitIds = mediationBridgeObj.getSortedAdUnitNamesForItAdPlacement();
            // Counts only units that are currently loaded, so the per-type minimums are checked
            // against loaded ads alone.
            for (String adUnitId : sortedAdUnitIds) {
                MediationAdUnit adUnitObj = mediationBridgeObj.getAdUnitForAdUnitName(adUnitId);
                if (adUnitObj == null) {
                    continue;
                }

                String mediationAdType = adUnitObj.getMediationAdType();
                if (mediationAdType.equals("rewarded_video") && mediationBridgeObj.isRvAdTypeLoaded(adUnitObj)) {
                    ++numRvAdsLoaded;
                } else if (mediationAdType.equals("interstitial") && mediationBridgeObj.isItAdTypeLoaded(adUnitObj)) {
                    ++numItAdsLoaded;
                }
            }

            // walk the sorted ad units from the end
            for (int i = sortedAdUnitIds.size() - 1; numAdsToDestroy > 0 && i >= 0; --i) {
                String adUnitId = sortedAdUnitIds.get(i);
                Logger.d("MireVikSDK", "AdCaching: checkAndDestroyAdsForItAdPlacement: " + numAdsToDestroy + " " + numRvAdsLoaded + " " + numItAdsLoaded + " " + adUnitId);

                MediationAdUnit adUnitObj = Mediation.getInstance().getMediationBridgeInstance().getAdUnitForAdUnitName(adUnitId);
                if (adUnitObj == null) {
                    continue;
                }

                double adUnitCpm = 0.0;
                double lastDayAvgCpmForItPlacement = 0.0;
                String mediationAdType = adUnitObj.getMediationAdType();
                switch (mediationAdType) {
                    case "rewarded_video": {
                        // Strictly greater than the minimum, so a destroy never takes the loaded
                        // rv count below it: a minimum of 1 with 3 loaded allows at most 2
                        // destroys.
                        if (numRvAdsLoaded > adCachingRuntimeObj.minRvAdTypePostDestroyFlag) {
                            adUnitCpm = adUnitObj.getCpm();
                            lastDayAvgCpmForItPlacement = HistoricData.getInstance().getAvgCpmForAdPlacementForLastNDauDays("rewarded_video", 7);
                            Logger.d("MireVikSDK", "AdCaching: checkAndDestroyAdsForItAdPlacement: attempt rv destroy: " + adUnitCpm + " " + lastDayAvgCpmForItPlacement);
                            // Example: multiplier 0.5 and average 4.0 give a bar of 2.0. An ad at
                            // 1.5 is destroyed, while one at 2.5 or with CPM 0 is kept.
                            if (adUnitCpm > 0 && adUnitCpm < adCachingRuntimeObj.rvAdTypeDestroyMultiplier * lastDayAvgCpmForItPlacement) {
                                // Counters move only when the bridge reports that the destroy
                                // succeeded. Statistics go to the clamped bucket computed at the
                                // start, not to a recomputed one.
                                if (Mediation.getInstance().getMediationBridgeInstance().destroyAd(adUnitObj)) {
                                    --numAdsToDestroy;
                                    --numRvAdsLoaded;

                                    AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(userLoadBucket);
                                    if (loadBucketData != null) {
                                        loadBucketData.numRvAdTypeDestroys += 1;
                                        loadBucketData.rvAdTypeDestroyCpms = new Pair<>(loadBucketData.rvAdTypeDestroyCpms.first + adUnitCpm, loadBucketData.rvAdTypeDestroyCpms.second + 1);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "interstitial": {
                        // Applies the same rule to it ads, using the interstitial placement's
                        // average together with the it multiplier and minimum.
                        if (numItAdsLoaded > adCachingRuntimeObj.minItAdTypePostDestroyFlag) {
                            adUnitCpm = adUnitObj.getCpm();
                            lastDayAvgCpmForItPlacement = HistoricData.getInstance().getAvgCpmForAdPlacementForLastNDauDays("interstitial", 7);
                            Logger.d("MireVikSDK", "AdCaching: checkAndDestroyAdsForItAdPlacement: attempt it destroy: " + adUnitCpm + " " + lastDayAvgCpmForItPlacement);
                            if (adUnitCpm > 0 && adUnitCpm < adCachingRuntimeObj.itAdTypeDestroyMultiplier * lastDayAvgCpmForItPlacement) {
                                if (Mediation.getInstance().getMediationBridgeInstance().destroyAd(adUnitObj)) {
                                    --numAdsToDestroy;
                                    --numItAdsLoaded;

                                    AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(userLoadBucket);
                                    if (loadBucketData != null) {
                                        loadBucketData.numItAdTypeDestroys += 1;
                                        loadBucketData.itAdTypeDestroyCpms = new Pair<>(loadBucketData.itAdTypeDestroyCpms.first + adUnitCpm, loadBucketData.itAdTypeDestroyCpms.second + 1);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Mediation: AdCaching: checkAndDestroyAdsForItAdPlacement: exception: " + e);
        }
    }

    /**
     * Destroys every loaded it-type and rv-type ad whose load time is 3600 or more behind
     * currentEpoch on the same clock, regardless of CPM or per-type minimums.
     */
    private void checkAndDestroyUnusedAds(long currentEpoch) {
        if (!isFeatureEnabled) {
            return;
        }

        MediationBridge mediationBridgeObj = Mediation.getInstance().getMediationBridgeInstance();
        try {
            List<String> itAdTypeAdUnitNames = mediationBridgeObj.getItAdTypeAdUnitNames();
            for (String adUnitName : itAdTypeAdUnitNames) {
                MediationAdUnit adUnitObj = mediationBridgeObj.getAdUnitForAdUnitName(adUnitName);
                if (adUnitObj == null || !mediationBridgeObj.isItAdTypeLoaded(adUnitObj)) {
                    continue;
                }

                long timeSinceAdLoad = currentEpoch - adUnitObj.getAdLoadTime();
                Logger.d("MireVikSDK", "AdCaching: checkAndDestroyUnusedAds: interstitial adType: " + timeSinceAdLoad + " " + adUnitObj.getAdUnitName());
                if (timeSinceAdLoad >= 3600L) {
                    // The bucket is taken before the destroy, so it reflects the pool as it was
                    // with this ad still loaded.
                    int userLoadBucket = getItAdPlacementLoadBucket();
                    double adUnitCpm = adUnitObj.getCpm();
                    if (Mediation.getInstance().getMediationBridgeInstance().destroyAd(adUnitObj)) {
                        AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(userLoadBucket);
                        if (loadBucketData != null) {
                            loadBucketData.numItAdTypeDestroys += 1;
                            loadBucketData.itAdTypeDestroyCpms = new Pair<>(loadBucketData.itAdTypeDestroyCpms.first + adUnitCpm, loadBucketData.itAdTypeDestroyCpms.second + 1);
                        }
                    }
                }
            }

            List<String> rvAdTypeAdUnitNames = mediationBridgeObj.getRvAdTypeAdUnitNames();
            for (String adUnitName : rvAdTypeAdUnitNames) {
                MediationAdUnit adUnitObj = mediationBridgeObj.getAdUnitForAdUnitName(adUnitName);
                if (adUnitObj == null || !mediationBridgeObj.isRvAdTypeLoaded(adUnitObj)) {
                    continue;
                }

                long timeSinceAdLoad = currentEpoch - adUnitObj.getAdLoadTime();
                Logger.d("MireVikSDK", "AdCaching: checkAndDestroyUnusedAds: rewarded video adType: " + timeSinceAdLoad + " " + adUnitObj.getAdUnitName());
                if (timeSinceAdLoad >= 3600L) {
                    int userLoadBucket = getItAdPlacementLoadBucket();
                    double adUnitCpm = adUnitObj.getCpm();
                    if (Mediation.getInstance().getMediationBridgeInstance().destroyAd(adUnitObj)) {
                        AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(userLoadBucket);
                        if (loadBucketData != null) {
                            loadBucketData.numRvAdTypeDestroys += 1;
                            loadBucketData.rvAdTypeDestroyCpms = new Pair<>(loadBucketData.rvAdTypeDestroyCpms.first + adUnitCpm, loadBucketData.rvAdTypeDestroyCpms.second + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Mediation: AdCaching: checkAndDestroyUnusedAds: exception: " + e);
        }
    }

    /**
     * Runs only after init. Tracking fires when the runtime allows it and 3600 or more has passed
     * since lastTrackingAt on the caller's clock. Expiry of old ads runs only with the feature on.
     * saveData runs on every call, so the latest counters, multipliers and timestamp are persisted
     * even when nothing was sent.
     */
    public void performPeriodicUpdates(long currentEpoch) {
        if (!initDone) {
            return;
        }

        try {
            if (adCachingRuntimeObj.shouldFireTracking() && (currentEpoch - lastTrackingAt >= 3600L)) {
                // fire tracking
                TrackerShared trackerObj = new TrackerShared();
                trackerObj.parent = "feature";
                trackerObj.s1 = "ad_caching";
                trackerObj.s2 = "ad_caching_status";
                trackerObj.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("ads_ab_infra_it"));
                // The two switch states, it first and then rv, joined by '_'.
                trackerObj.s4 = String.valueOf(isItAdTypeOnForItPlacement) + "_" + String.valueOf(isRvAdTypeOnForItPlacement);
                trackerObj.s5 = String.valueOf(itAdPlacementViewRequests) + "_" + String.valueOf(itAdTypeViewsInItAdPlacement) + "_" + String.valueOf(rvAdTypeViewsInItAdPlacement);
                trackerObj.s6 = String.valueOf(rvAdPlacementViewRequests) + "_" + String.valueOf(itAdTypeViewsInRvAdPlacement) + "_" + String.valueOf(rvAdTypeViewsInRvAdPlacement);
                trackerObj.s7 = String.valueOf(itAdTypeRequests) + "_" + String.valueOf(itAdTypeLoads) + "_" + String.valueOf(itAdTypeLoadFails) + "_" + String.valueOf(itAdTypeViewsTotal) + "_" + String.valueOf(itAdTypeDestroys);
                trackerObj.s8 = String.valueOf(rvAdTypeRequests) + "_" + String.valueOf(rvAdTypeLoads) + "_" + String.valueOf(rvAdTypeLoadFails) + "_" + String.valueOf(rvAdTypeViewsTotal) + "_" + String.valueOf(rvAdTypeDestroys);
                trackerObj.s9 = numHardLaunchesDone + "";
                // Change counts per bucket, written with '&' between entries and '_' between key
                // and value.
                trackerObj.s10 = Util.parseHashMapToString(numMultipliersChangedPerBucket, "&", "_", k -> String.valueOf(k), v -> String.valueOf(v));
                StringBuilder s11 = new StringBuilder();
                StringBuilder s12 = new StringBuilder();
                StringBuilder s13 = new StringBuilder();
                // Buckets run from 0 to the configured maximum inclusive, the range
                // getItAdPlacementLoadBucket can return. Buckets without an object are left out,
                // so positions in the joined text need not match bucket numbers.
                for (int i = 0; i <= adCachingRuntimeObj.maxLoadedAdsAllowedForItAdPlacement; ++i) {
                    AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(i);
                    if (loadBucketData != null) {
                        s11.append(loadBucketData.numItAdTypeRequests).append("@").append(loadBucketData.numItAdTypeLoads).append("@").append(loadBucketData.numItAdTypeViews).append("@").append(loadBucketData.numItAdTypeViewsForCurLoadBucket).append("@").append(loadBucketData.numItAdTypeDestroys).append("_");
                        s12.append(loadBucketData.numRvAdTypeRequests).append("@").append(loadBucketData.numRvAdTypeLoads).append("@").append(loadBucketData.numRvAdTypeViews).append("@").append(loadBucketData.numRvAdTypeViewsForCurLoadBucket).append("@").append(loadBucketData.numRvAdTypeDestroys).append("_");
                        // The multiplier part is added only for buckets that have current
                        // multipliers, so s13 can hold fewer entries than s11 and s12.
                        if (itAdTypeCurMultipliersOnLoadBucket.containsKey(i)) {
                            s13.append(loadBucketData.itAdTypeStartMultipliers).append("@").append(itAdTypeCurMultipliersOnLoadBucket.get(i)).append("@").append(loadBucketData.itAdTypeNumMultipliersDecrease).append("@").append(loadBucketData.itAdTypeNumMultipliersIncrease).append("_");
                        }
                    }
                }
                // Each builder ends with a trailing '_', which is cut here; an empty builder gives
                // an empty field.
                trackerObj.s11 = s11.length() > 0 ? s11.toString().substring(0, s11.length() - 1) : "";
                trackerObj.s12 = s12.length() > 0 ? s12.toString().substring(0, s12.length() - 1) : "";
                trackerObj.s13 = s13.length() > 0 ? s13.toString().substring(0, s13.length() - 1) : "";
                trackerObj.s14 = adCachingRuntimeObj.rvAdTypeInItPlacementMinCohort + "_" + adCachingRuntimeObj.rvAdTypeInItPlacementMaxAvgRvPlacementImps + "_" + adCachingRuntimeObj.rvAdTypeInItPlacementMinRvPlacementImpsInSession + "_" + adCachingRuntimeObj.rvAdTypeInItPlacementMaxRvItRatio + "_" + adCachingRuntimeObj.rvAdTypeInItPlacementCpmMultiplier;
                trackerObj.s15 = Util.parseDoubleListToString(adCachingRuntimeObj.fillRateMinPerBucket, "_");
                trackerObj.s16 = Util.parseDoubleListToString(adCachingRuntimeObj.fillRateMaxPerBucket, "_");
                StringBuilder s17 = new StringBuilder();
                StringBuilder s18 = new StringBuilder();
                // Splits each delay config into its minimum for s17 and its maximum for s18; empty
                // or malformed entries are skipped.
                for (int i = 0; i < adCachingRuntimeObj.timeToLoadPerBucket.size(); ++i) {
                    String timeToLoadPerBucket = adCachingRuntimeObj.timeToLoadPerBucket.get(i);
                    if (!timeToLoadPerBucket.isEmpty()) {
                        List<String> timeToLoad = Arrays.asList(timeToLoadPerBucket.split("&"));
                        if (timeToLoad.size() == 2) {
                            s17.append(timeToLoad.get(0)).append("_");
                            s18.append(timeToLoad.get(1)).append("_");
                        }
                    }
                }
                trackerObj.s17 = s17.length() > 0 ? s17.toString().substring(0, s17.length() - 1) : "";
                trackerObj.s18 = s18.length() > 0 ? s18.toString().substring(0, s18.length() - 1) : "";
                trackerObj.s19 = Util.parseDoubleListToString(adCachingRuntimeObj.floorAdjDecPerBucket, "_");
                trackerObj.s20 = Util.parseDoubleListToString(adCachingRuntimeObj.floorAdjIncPerBucket, "_");
                trackerObj.s21 = Util.parseIntListToString(adCachingRuntimeObj.reloadCapPerBucket, "_");
                trackerObj.s22 = Double.toString(adCachingRuntimeObj.exponentialDecayFactor);
                StringBuilder s23 = new StringBuilder();
                StringBuilder s24 = new StringBuilder();
                StringBuilder s25 = new StringBuilder();
                for (int i = 0; i <= adCachingRuntimeObj.maxLoadedAdsAllowedForItAdPlacement; ++i) {
                    AdCachingLoadBucketDataForItPlacement loadBucketData = loadBucketDataForItAdPlacement.get(i);
                    if (loadBucketData != null) {
                        // Average CPMs to three decimals, as sum over count, with a literal 0 when
                        // a Pair's count is zero. The order is request, load, view, view at the
                        // current bucket, destroy.
                        s23.append(loadBucketData.itAdTypeRequestCpms.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.itAdTypeRequestCpms.first / loadBucketData.itAdTypeRequestCpms.second) : 0).append("@").append(loadBucketData.itAdTypeLoadCpms.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.itAdTypeLoadCpms.first / loadBucketData.itAdTypeLoadCpms.second) : 0).append("@").append(loadBucketData.itAdTypeViewCpms.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.itAdTypeViewCpms.first / loadBucketData.itAdTypeViewCpms.second) : 0).append("@").append(loadBucketData.itAdTypeViewCpmsForCurLoadBucket.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.itAdTypeViewCpmsForCurLoadBucket.first / loadBucketData.itAdTypeViewCpmsForCurLoadBucket.second) : 0).append("@").append(loadBucketData.itAdTypeDestroyCpms.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.itAdTypeDestroyCpms.first / loadBucketData.itAdTypeDestroyCpms.second) : 0).append("_");
                        s24.append(loadBucketData.rvAdTypeRequestCpms.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.rvAdTypeRequestCpms.first / loadBucketData.rvAdTypeRequestCpms.second) : 0).append("@").append(loadBucketData.rvAdTypeLoadCpms.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.rvAdTypeLoadCpms.first / loadBucketData.rvAdTypeLoadCpms.second) : 0).append("@").append(loadBucketData.rvAdTypeViewCpms.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.rvAdTypeViewCpms.first / loadBucketData.rvAdTypeViewCpms.second) : 0).append("@").append(loadBucketData.rvAdTypeViewCpmsForCurLoadBucket.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.rvAdTypeViewCpmsForCurLoadBucket.first / loadBucketData.rvAdTypeViewCpmsForCurLoadBucket.second) : 0).append("@").append(loadBucketData.rvAdTypeDestroyCpms.second > 0 ? String.format(Locale.US, "%.3f", loadBucketData.rvAdTypeDestroyCpms.first / loadBucketData.rvAdTypeDestroyCpms.second) : 0).append("_");
                        // Loads that came in below their request floor, per bucket, both ad types
                        // together.
                        s25.append(loadBucketData.numLoadedCpmLessThanFloor).append("_");
                    }
                }
                trackerObj.s23 = s23.length() > 0 ? s23.toString().substring(0, s23.length() - 1) : "";
                trackerObj.s24 = s24.length() > 0 ? s24.toString().substring(0, s24.length() - 1) : "";
                trackerObj.s25 = s25.length() > 0 ? s25.toString().substring(0, s25.length() - 1) : "";
                trackerObj.s26 = adCachingRuntimeObj.itAdTypeDestroyMultiplier + "_" + adCachingRuntimeObj.rvAdTypeDestroyMultiplier;
                trackerObj.s27 = adCachingRuntimeObj.minItAdTypePostDestroyFlag + "_" + adCachingRuntimeObj.minRvAdTypePostDestroyFlag;
                trackerObj.s28 = adCachingRuntimeObj.destroyLogicTrigger + "_" + adCachingRuntimeObj.destroyLogicOnLoadMinAdsLoaded;
                TrackerController.getInstance().updateInPendingTracking(trackerObj.getString());
                Logger.d("MireVikSDK", "Mediation: AdCaching: performPeriodicUpdates: tracking fired: " + trackerObj.getString());

                // The timestamp is updated before the counters are reset, and both are then
                // persisted by the saveData call at the end of this method.
                this.lastTrackingAt = currentEpoch;
                resetTrackingData();
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Mediation: AdCaching: performPeriodicUpdates: exception: " + e);
        }

        // Reached even when the tracking block threw, since its exception is caught above.
        if (isFeatureEnabled) {
            checkAndDestroyUnusedAds(currentEpoch);
        }
        saveData();
    }
}
