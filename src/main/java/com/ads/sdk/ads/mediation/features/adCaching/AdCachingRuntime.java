/*
 * Holds the ad-caching settings with built-in defaults and, on init, can replace them from a
 * remote runtime JSON. loadRuntimes builds three keys from the user's payer flag and checks them
 * in order. It takes the first key whose JSON lists the experiment variant under
 * eligible_variants, then parses every setting from it. It then requires all eight per-bucket
 * lists to have equal length and sets maxLoadedAdsAllowedForItAdPlacement from that length.
 * shouldFireTracking compares a per-user value against the loaded trackingFraction, so its result
 * depends on whether init has run.
 */
package com.ads.sdk.ads.mediation.features.adCaching;

import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

// all AdCaching related runtimes & configurations
class AdCachingRuntime {
    protected int itAdTypeInItPlacementMinCohort;
    protected int rvAdTypeInItPlacementSwitch;
    protected int rvAdTypeInItPlacementMinCohort;
    protected double rvAdTypeInItPlacementMaxAvgRvPlacementImps;
    protected int rvAdTypeInItPlacementMinRvPlacementImpsInSession;
    protected double rvAdTypeInItPlacementMaxRvItRatio;
    protected double rvAdTypeInItPlacementCpmMultiplier;
    protected double exponentialDecayFactor;
    /**
     * Per-bucket lists are indexed by load bucket and hold five entries by default. Each
     * floorMultipliersPerBucket and timeToLoadPerBucket entry keeps two '&'-separated values as
     * text, for example "0.9&0.9" and "2&64".
     */
    protected List<Integer> reloadCapPerBucket;
    protected List<String> floorMultipliersPerBucket;
    protected List<String> timeToLoadPerBucket;
    protected List<Double> floorAdjDecPerBucket;
    protected List<Double> floorAdjIncPerBucket;
    protected List<Double> fillRateMinPerBucket;
    protected List<Double> fillRateMaxPerBucket;
    protected List<Integer> numAdsDestroyPerBucket;
    protected double itAdTypeDestroyMultiplier;
    protected double rvAdTypeDestroyMultiplier;
    protected int minItAdTypePostDestroyFlag;
    protected int minRvAdTypePostDestroyFlag;
    protected int destroyLogicTrigger;
    protected int destroyLogicOnLoadMinAdsLoaded;
    protected int trackingFraction;
    /**
     * This stays 0 until a runtime is matched and validated; then it is the bucket count minus
     * one. For example, 5 buckets give 4.
     */
    protected int maxLoadedAdsAllowedForItAdPlacement;

    /**
     * Every default here equals the fallback string for the same key in loadRuntimes. A matched
     * JSON that omits a key therefore yields the same value as when no runtime matched at all.
     */
    AdCachingRuntime() {
        itAdTypeInItPlacementMinCohort = 1;
        rvAdTypeInItPlacementSwitch = 0;
        rvAdTypeInItPlacementMinCohort = 3;
        rvAdTypeInItPlacementMaxAvgRvPlacementImps = 2.0;
        rvAdTypeInItPlacementMinRvPlacementImpsInSession = 3;
        rvAdTypeInItPlacementMaxRvItRatio = 0.1;
        rvAdTypeInItPlacementCpmMultiplier = 0.8;
        exponentialDecayFactor = 2.0;
        reloadCapPerBucket = new ArrayList<>(Arrays.asList(2, 3, 2, 3, 2));
        floorMultipliersPerBucket = new ArrayList<>(Arrays.asList("0.9&0.9", "0.9&0.9", "0.9&0.9", "0.9&0.9", "0.9&0.9"));
        timeToLoadPerBucket = new ArrayList<>(Arrays.asList("2&64", "2&64", "2&64", "2&64", "2&64"));
        floorAdjDecPerBucket = new ArrayList<>(Arrays.asList(0.8, 0.8, 0.8, 0.8, 0.8));
        floorAdjIncPerBucket = new ArrayList<>(Arrays.asList(1.05, 1.05, 1.05, 1.05, 1.05));
        fillRateMinPerBucket = new ArrayList<>(Arrays.asList(0.05, 0.1, 0.15, 0.2, 0.25));
        fillRateMaxPerBucket = new ArrayList<>(Arrays.asList(0.4, 0.5, 0.6, 0.7, 0.8));
        numAdsDestroyPerBucket = new ArrayList<>(Arrays.asList(0, 0, 0, 1, 2));
        itAdTypeDestroyMultiplier = 1.0;
        rvAdTypeDestroyMultiplier = 1.0;
        minItAdTypePostDestroyFlag = 0;
        minRvAdTypePostDestroyFlag = 0;
        destroyLogicTrigger = 0;
        destroyLogicOnLoadMinAdsLoaded = 3;
        trackingFraction = 0;
        maxLoadedAdsAllowedForItAdPlacement = 0;
    }

    /**
     * Returns true only when a runtime key matched the variant and its per-bucket lists passed the
     * length check. On false, fields may be defaults or partly overwritten values.
     */
    protected boolean init(int experimentVariant) {
        return loadRuntimes(experimentVariant);
    }

    private boolean loadRuntimes(int experimentVariant) {
        try {
            // The payer flag selects between the "_p" and "_np" key sets. A payer and a non-payer
            // with the same variant can therefore get different settings.
            boolean userIsPayer = User.getInstance().userData.isPayer;

            // iteratively read JSON runtime based on the experiment variant
            String[] adCachingJsonRuntimes = new String[3];
            adCachingJsonRuntimes[0] = (userIsPayer ? "ad_caching_var1_p" : "ad_caching_var1_np");
            adCachingJsonRuntimes[1] = (userIsPayer ? "ad_caching_var2_p" : "ad_caching_var2_np");
            adCachingJsonRuntimes[2] = (userIsPayer ? "ad_caching_var3_p" : "ad_caching_var3_np");

            // Keys are tried as var1, var2, then var3. Missing or invalid data skips a key, and
            // the first key that lists the variant is used, even if a later one also lists it.
            for (String adCachingJsonRuntime : adCachingJsonRuntimes) {
                String adCachingData = Runtimes.getInstance().getRuntimeData(adCachingJsonRuntime);
                if (Util.isValidString(adCachingData)) {
                    JSONObject jsonObject = new JSONObject(adCachingData);

                    if (Util.isValidJSONObject(jsonObject)) {
                        // When eligible_variants is absent the default "-1" makes the list contain
                        // -1, which disqualifies the key. Any -1 in the list does the same. For
                        // example, "2_5" matches variant 5, while "-1_5" does not.
                        String eligibleAbTestVariant = jsonObject.optString("eligible_variants", "-1");
                        List<Integer> eligibleAbTestVariantsList = Util.parseStringToIntList(eligibleAbTestVariant, "_");

                        // ad_caching runtime is applicable only for configured AB test variants
                        if (!eligibleAbTestVariantsList.contains(-1) && eligibleAbTestVariantsList.contains(experimentVariant)) {
                            // optString returns JSON numbers as text, so both "3" and 3 parse. A
                            // non-integer such as 3.5 in an int field makes parseInt throw. That
                            // jumps to the catch below with earlier fields already overwritten.
                            itAdTypeInItPlacementMinCohort = Integer.parseInt(jsonObject.optString("it_mc", "1"));
                            rvAdTypeInItPlacementSwitch = Integer.parseInt(jsonObject.optString("rv_in_it_switch", "0"));
                            rvAdTypeInItPlacementMinCohort = Integer.parseInt(jsonObject.optString("rv_in_it_mc", "3"));
                            rvAdTypeInItPlacementMaxAvgRvPlacementImps = Double.parseDouble(jsonObject.optString("rv_imps", "2"));
                            rvAdTypeInItPlacementMinRvPlacementImpsInSession = Integer.parseInt(jsonObject.optString("rv_sess_imp", "3"));
                            rvAdTypeInItPlacementMaxRvItRatio = Double.parseDouble(jsonObject.optString("rv_it_ratio", "0.1"));
                            rvAdTypeInItPlacementCpmMultiplier = Double.parseDouble(jsonObject.optString("rv_mult", "0.8"));
                            exponentialDecayFactor = Double.parseDouble(jsonObject.optString("expo_decay_new", "2"));
                            // List values are separated by '_'. The '&' inside floor-multiplier
                            // and time-to-load entries is not a separator here, so each "0.9&0.9"
                            // stays one list element.
                            reloadCapPerBucket = Util.parseStringToIntList(jsonObject.optString("reload_cap_n", "2_3_2_3_2"), "_");
                            floorMultipliersPerBucket = Util.parseStringToStringList(jsonObject.optString("floor_mult_n", "0.9&0.9_0.9&0.9_0.9&0.9_0.9&0.9_0.9&0.9"), "_");
                            timeToLoadPerBucket = Util.parseStringToStringList(jsonObject.optString("time_to_load_n", "2&64_2&64_2&64_2&64_2&64"), "_");
                            floorAdjDecPerBucket = Util.parseStringToDoubleList(jsonObject.optString("floor_adj_dec_n", "0.8_0.8_0.8_0.8_0.8"), "_");
                            floorAdjIncPerBucket = Util.parseStringToDoubleList(jsonObject.optString("floor_adj_inc_n", "1.05_1.05_1.05_1.05_1.05"), "_");
                            fillRateMinPerBucket = Util.parseStringToDoubleList(jsonObject.optString("fill_rate_min_n", "0.05_0.1_0.15_0.2_0.25"), "_");
                            fillRateMaxPerBucket = Util.parseStringToDoubleList(jsonObject.optString("fill_rate_max_n", "0.4_0.5_0.6_0.7_0.8"), "_");
                            numAdsDestroyPerBucket = Util.parseStringToIntList(jsonObject.optString("ad_destroy_n", "0_0_0_1_2"), "_");
                            itAdTypeDestroyMultiplier = Double.parseDouble(jsonObject.optString("it_dest_mult", "1.0"));
                            rvAdTypeDestroyMultiplier = Double.parseDouble(jsonObject.optString("rv_dest_mult", "1.0"));
                            minItAdTypePostDestroyFlag = Integer.parseInt(jsonObject.optString("it_min_ad", "0"));
                            minRvAdTypePostDestroyFlag = Integer.parseInt(jsonObject.optString("rv_min_ad", "0"));
                            destroyLogicTrigger = Integer.parseInt(jsonObject.optString("destroy_trigger", "0"));
                            destroyLogicOnLoadMinAdsLoaded = Integer.parseInt(jsonObject.optString("destroy_loaded_ads", "3"));
                            trackingFraction = Integer.parseInt(jsonObject.optString("track_fraction", "0"));

                            // The lines below log only after every field has parsed, so a parse
                            // failure leaves no log of the matched key.
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: matched runtimeKey: " + adCachingJsonRuntime + " for expVariant: " + experimentVariant);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: itAdTypeInItPlacementMinCohort: " + itAdTypeInItPlacementMinCohort);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: rvAdTypeInItPlacementSwitch: " + rvAdTypeInItPlacementSwitch);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: rvAdTypeInItPlacementMinCohort: " + rvAdTypeInItPlacementMinCohort);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: rvAdTypeInItPlacementMaxAvgRvPlacementImps: " + rvAdTypeInItPlacementMaxAvgRvPlacementImps);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: rvAdTypeInItPlacementMinRvPlacementImpsInSession: " + rvAdTypeInItPlacementMinRvPlacementImpsInSession);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: rvAdTypeInItPlacementMaxRvItRatio: " + rvAdTypeInItPlacementMaxRvItRatio);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: rvAdTypeInItPlacementCpmMultiplier: " + rvAdTypeInItPlacementCpmMultiplier);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: exponentialDecayFactor: " + exponentialDecayFactor);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: reloadCapPerBucket: " + reloadCapPerBucket);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: floorMultipliersPerBucket: " + floorMultipliersPerBucket);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: timeToLoadPerBucket: " + timeToLoadPerBucket);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: floorAdjDecPerBucket: " + floorAdjDecPerBucket);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: floorAdjIncPerBucket: " + floorAdjIncPerBucket);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: fillRateMinPerBucket: " + fillRateMinPerBucket);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: fillRateMaxPerBucket: " + fillRateMaxPerBucket);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: numAdsDestroyPerBucket: " + numAdsDestroyPerBucket);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: itAdTypeDestroyMultiplier: " + itAdTypeDestroyMultiplier);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: rvAdTypeDestroyMultiplier: " + rvAdTypeDestroyMultiplier);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: minItAdTypePostDestroy: " + minItAdTypePostDestroyFlag);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: minRvAdTypePostDestroy: " + minRvAdTypePostDestroyFlag);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: destroyLogicTrigger: " + destroyLogicTrigger);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: destroyLogicOnLoadMinAdsLoaded: " + destroyLogicOnLoadMinAdsLoaded);
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: trackingFraction: " + trackingFraction);

                            // all per-bucket lists must have the same number of load buckets
                            int numLoadBuckets = reloadCapPerBucket.size();
                            // The length check runs after all fields are assigned, so a mismatch
                            // returns false with the new values still in place. For example,
                            // reload_cap_n with four entries and fill_rate_min_n with five fail
                            // here. The remaining keys are not tried.
                            if (floorMultipliersPerBucket.size() != numLoadBuckets ||
                                    timeToLoadPerBucket.size() != numLoadBuckets ||
                                    floorAdjDecPerBucket.size() != numLoadBuckets ||
                                    floorAdjIncPerBucket.size() != numLoadBuckets ||
                                    fillRateMinPerBucket.size() != numLoadBuckets ||
                                    fillRateMaxPerBucket.size() != numLoadBuckets ||
                                    numAdsDestroyPerBucket.size() != numLoadBuckets) {
                                return false;
                            }

                            // max number of ads can be loaded for given IntersAd placement
                            maxLoadedAdsAllowedForItAdPlacement = numLoadBuckets - 1;
                            Logger.d("MireVikSDK", "AdCaching: AdCachingRuntime: loadRuntimes: maxLoadedAdsAllowedForItAdPlacement: " + maxLoadedAdsAllowedForItAdPlacement);

                            // Returns right after the first valid match.
                            // maxLoadedAdsAllowedForItAdPlacement is set only on this path.
                            return true;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception, whether JSON syntax, number format or one thrown by the Util parsers,
            // ends the whole search, so keys after the failing one are never checked.
            Logger.d("MireVikSDK", "Mediation: AdCaching: loadRuntimes: exception: " + exception);
        }

        // Reached when no key lists the variant or when an exception stopped the search.
        return false;
    }

    /**
     * True when the user's stored value is at or below the configured trackingFraction. For
     * example, a user value of 37 fires with track_fraction 50 but not with the default 0, which
     * fires only for user values of 0 or less.
     */
    protected boolean shouldFireTracking() {
        return (User.getInstance().userData.trackingFraction <= trackingFraction);
    }

}
