/*
 * Wraps the ironSource SDK behind a small placement API. initialiseIronSource sets consent,
 * segment and revenue listening, then starts the SDK; its completion callback builds one
 * interstitial and one rewarded-video ad unit and sets isInitialised. Until that flag is set,
 * every query returns false, null or an empty list, and every event handler returns early. Show
 * requests walk a CPM-sorted list of ad unit names, and the rewarded placement's list also holds
 * the interstitial unit, so an interstitial can stand in for a rewarded video. That substitution
 * is recorded in the bridge's CachingParams, which the click, display, hide and revenue handlers
 * read to route events to the rewarded-video placement before the flag is reset.
 */
package com.ads.sdk.ads.mediation.ironsource;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.ironsource.adTypes.interstitial.Interstitial;
import com.ads.sdk.ads.mediation.ironsource.adTypes.video.RewardedVideo;
import com.ads.sdk.ads.model.CachingParams;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the two ad-type helpers and routes ironSource callbacks to them. Callbacks arrive tagged
 * with an ad type string, which is mapped to an ad unit id and then to a MediationAdUnit.
 */
public class IronSourceMediation {

    /**
     * Supplies the shared CachingParams and the availability values pushed to the callbacks, and
     * receives per-placement revenue through fireAdPlacementAdjustEvent.
     */
    private final MediationBridge mediationBridge;
    /**
     * Assigned at the very start of initialiseIronSource, before the app key check, so it is set
     * even when initialisation stops early.
     */
    private MediationCallbacks mediationCallbacks;
    /**
     * Set only inside the SDK init completion callback, after initialiseAdUnits has run, so
     * whenever it is true both interstitial and rewardedVideo are non-null. Every guarded method
     * relies on this.
     */
    private boolean isInitialised = false;
    private Interstitial interstitial;
    private RewardedVideo rewardedVideo;

    public IronSourceMediation(MediationBridge mediationBridge) {
        this.mediationBridge = mediationBridge;
    }

    /**
     * When the app key is not a valid string, this returns without starting the SDK and leaves
     * isInitialised false, so the whole class stays inert. Consent, segment and the impression
     * listener are all set before IronSource.init.
     */
    public void initialiseIronSource(Activity activity, boolean consentGranted, MediationCallbacks mediationCallbacks) {
        this.mediationCallbacks = mediationCallbacks;

        String appKey = IronSourceAdUnits.getAppKey();
        if (!Util.isValidString(appKey))
            return;

        handleConsentStatus(consentGranted);
        setSegmentName();
        // The impression listener is registered before init, but onAdRevenuePaid drops any
        // impression that arrives while isInitialised is still false.
        setImpressionLevelRevenueDataListener();
        IronSource.shouldTrackNetworkState(activity, true);

        IronSource.init(activity, appKey, () -> {
            Log.i("MireVikSDK", "Mediation: IS: initialiseIronSource: onSdkInitialized");
            // The ad units are created before the flag is set, so no guarded method can reach a
            // null helper.
            initialiseAdUnits(activity);
            isInitialised = true;
        });
    }

    /**
     * Lifecycle calls are forwarded only after the SDK has finished initialising; earlier calls
     * are dropped, not queued.
     */
    public void onResume(Activity activity) {
        if (!isInitialised)
            return;
        IronSource.onResume(activity);
    }

    public void onPause(Activity activity) {
        if (!isInitialised)
            return;
        IronSource.onPause(activity);
    }

    /**
     * Passes consent straight to ironSource and writes do_not_sell as its inverse: consent true
     * gives "false", consent false gives "true".
     */
    private void handleConsentStatus(boolean consentStatus) {
        IronSource.setConsent(consentStatus);
        IronSource.setMetaData("do_not_sell", (consentStatus ? "false" : "true"));
    }

    /**
     * Tags the user with the custom segment key "variant" set to "control". The listener only logs
     * the segment name that ironSource reports back.
     */
    private void setSegmentName() {
        IronSource.setSegmentListener(segmentName -> {
            Logger.d("MireVikSDK", "Mediation: IS: setSegmentName: " + segmentName);
        });
        IronSourceSegment segment = new IronSourceSegment();
        segment.setCustom("variant", "control");
        IronSource.setSegment(segment);
    }

    private void setImpressionLevelRevenueDataListener() {
        IronSource.addImpressionDataListener(this::onAdRevenuePaid);
    }

    /**
     * Each unit is built with its name ("interstitial_ad_is" or "rewarded_video_ad_is") first and
     * the type string in the other three fields. The name lists below look units up by that name,
     * while the event handlers look them up by the id "interstitial" or "rewarded_video" and
     * switch on the same spellings, so these strings must stay in step.
     */
    private void initialiseAdUnits(Activity activity) {
        MediationAdUnit mediationAdUnit = new MediationAdUnit(
                "interstitial_ad_is",
                "interstitial",
                "interstitial",
                "interstitial"
        );
        interstitial = new Interstitial(this, mediationAdUnit);
        interstitial.init();

        mediationAdUnit = new MediationAdUnit(
                "rewarded_video_ad_is",
                "rewarded_video",
                "rewarded_video",
                "rewarded_video"
        );
        rewardedVideo = new RewardedVideo(this, mediationAdUnit);
        rewardedVideo.init();
    }

    /**
     * Checks only the interstitial unit.
     */
    public boolean isInterstitialAdAvailable() {
        if (!isInitialised)
            return false;
        List<String> adUnitNames = getAdUnitNamesForInterstitial();
        return isAnyFullScreenAdAvailable(adUnitNames);
    }

    public boolean showInterstitialAd() {
        if (!isInitialised)
            return false;
        List<String> adUnitNames = getSortedAdUnitNamesForInterstitial();
        return showAnyFullScreenAd(adUnitNames, "interstitial");
    }

    /**
     * Rewarded availability counts the interstitial unit as well, so this returns true when only
     * an interstitial is loaded.
     */
    public boolean isRewardedVideoAdAvailable() {
        if (!isInitialised)
            return false;
        List<String> adUnitNames = getAdUnitNamesForRewardedVideo();
        return isAnyFullScreenAdAvailable(adUnitNames);
    }

    public boolean showRewardedVideoAd() {
        if (!isInitialised)
            return false;
        List<String> adUnitNames = getSortedAdUnitNamesForRewardedVideo();
        return showAnyFullScreenAd(adUnitNames, "rewarded_video");
    }

    /**
     * Searches the interstitial helper first and falls back to the rewarded helper. Returns null
     * before init or when neither helper knows the id.
     */
    private MediationAdUnit getAdUnitForAdUnitId(String adUnitId) {
        if (!isInitialised)
            return null;
        MediationAdUnit mediationAdUnit = interstitial.getAdUnitForAdUnitId(adUnitId);
        if (null == mediationAdUnit)
            mediationAdUnit = rewardedVideo.getAdUnitForAdUnitId(adUnitId);
        return mediationAdUnit;
    }

    /**
     * Uses the same lookup order as the id lookup, interstitial first, with null when neither
     * matches.
     */
    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        if (!isInitialised)
            return null;
        MediationAdUnit mediationAdUnit = interstitial.getAdUnitForAdUnitName(adUnitName);
        if (null == mediationAdUnit)
            mediationAdUnit = rewardedVideo.getAdUnitForAdUnitName(adUnitName);
        return mediationAdUnit;
    }

    /**
     * Returns an empty list before init, so callers iterate nothing rather than receiving null.
     */
    public List<String> getAdUnitNamesForInterstitial() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised)
            return adUnitNames;
        adUnitNames.add("interstitial_ad_is");
        return adUnitNames;
    }

    private List<String> getSortedAdUnitNamesForInterstitial() {
        List<String> adUnitNames = new ArrayList<>();
        // With a single name the sort leaves the list unchanged; it only matters if more names are
        // added. A unit that cannot be found counts as CPM 0 in the comparator.
        if (isInitialised) {
            adUnitNames.add("interstitial_ad_is");
            // Highest CPM first
            adUnitNames.sort((adUnitName1, adUnitName2) -> {
                double adUnitCPM1, adUnitCPM2;
                MediationAdUnit mediationAdUnit1 = getAdUnitForAdUnitName(adUnitName1),
                                mediationAdUnit2 = getAdUnitForAdUnitName(adUnitName2);
                adUnitCPM1 = null == mediationAdUnit1 ? 0 : mediationAdUnit1.getCpm();
                adUnitCPM2 = null == mediationAdUnit2 ? 0 : mediationAdUnit2.getCpm();
                return Double.compare(adUnitCPM2, adUnitCPM1);
            });
            for (String adUnitName : adUnitNames) {
                Logger.d("MireVikSDK", "Mediation: IS: getSortedAdUnitNamesForInterstitial: adUnit cpm data:" + adUnitName + " " + getAdUnitForAdUnitName(adUnitName).getCpm());
            }
        }
        return adUnitNames;
    }

    /**
     * Lists the interstitial unit as well, which lets an interstitial count toward the rewarded
     * placement.
     */
    public List<String> getAdUnitNamesForRewardedVideo() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised)
            return adUnitNames;
        adUnitNames.add("interstitial_ad_is");
        adUnitNames.add("rewarded_video_ad_is");
        return adUnitNames;
    }

    private List<String> getSortedAdUnitNamesForRewardedVideo() {
        List<String> adUnitNames = new ArrayList<>();
        // The comparator compares the second CPM against the first, so higher CPM sorts first.
        // Example: interstitial at 4.5 and rewarded at 7.2 give [rewarded_video_ad_is,
        // interstitial_ad_is], while interstitial at 9.0 puts the interstitial ahead on the
        // rewarded placement.
        if (isInitialised) {
            adUnitNames.add("interstitial_ad_is");
            adUnitNames.add("rewarded_video_ad_is");
            // Highest CPM first
            adUnitNames.sort((adUnitName1, adUnitName2) -> {
                double adUnitCPM1, adUnitCPM2;
                MediationAdUnit mediationAdUnit1 = getAdUnitForAdUnitName(adUnitName1),
                                mediationAdUnit2 = getAdUnitForAdUnitName(adUnitName2);
                adUnitCPM1 = null == mediationAdUnit1 ? 0 : mediationAdUnit1.getCpm();
                adUnitCPM2 = null == mediationAdUnit2 ? 0 : mediationAdUnit2.getCpm();
                return Double.compare(adUnitCPM2, adUnitCPM1);
            });
            for (String adUnitName : adUnitNames) {
                Logger.d("MireVikSDK", "Mediation: IS: getAdUnitNamesForRewardedVideo: adUnit cpm data:" + adUnitName + " " + getAdUnitForAdUnitName(adUnitName).getCpm());
            }
        }
        return adUnitNames;
    }

    /**
     * Returns true at the first unit that reports a loaded ad and skips names with no matching
     * unit. isAdAvailable is overwritten on each pass and a true value returns at once, so a
     * default-case unit never carries over an earlier true.
     */
    private boolean isAnyFullScreenAdAvailable(List<String> adUnitNames) {
        if (!isInitialised)
            return false;
        boolean isAdAvailable = false;
        for (String adUnitName : adUnitNames) {
            MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
            if (null == mediationAdUnit)
                continue;
            switch (mediationAdUnit.getMediationAdType()) {
                case "interstitial":
                    isAdAvailable = interstitial.isAnyInterstitialAdAvailable(adUnitName);
                    break;
                case "rewarded_video":
                    isAdAvailable = rewardedVideo.isAnyRewardedAdAvailable(adUnitName);
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: IS: isAnyFullScreenAdAvailable: no match found for action: " + mediationAdUnit.getAdUnitName());
            }
            if (isAdAvailable)
                return true;
        }
        return false;
    }

    /**
     * Tries the units in list order. Unlike the availability check, a name with no matching unit
     * makes this return false at once instead of moving on to the next name.
     */
    public boolean showAnyFullScreenAd(List<String> adUnitNames, String adPlacement) {
        if (!isInitialised)
            return false;
        Logger.d("MireVikSDK", "Mediation: IS: showAnyFullScreenAd: adUnit names in show call: " + adUnitNames + ", for adPlacement: " + adPlacement);
        boolean isAdAvailable;
        for (String adUnitName : adUnitNames) {
            MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
            if (null == mediationAdUnit)
                return false;
            switch (mediationAdUnit.getMediationAdType()) {
                case "interstitial":
                    isAdAvailable = interstitial.isAnyInterstitialAdAvailable(adUnitName);
                    // An interstitial whose show call fails falls through to the next name in the
                    // list.
                    if (isAdAvailable && interstitial.showAnyInterstitialAd(adUnitName)) {
                        // An interstitial may be shown for the rewarded video placement.
                        // Remember this so that the later ad callbacks are routed to the rewarded video placement.
                        if (adPlacement.equals("rewarded_video")) {
                            // The flag is written back through setCachingParams and stays set
                            // until onAdDisplayFailed or onAdHidden calls resetCachingParams.
                            CachingParams cachingParams = mediationBridge.getCachingParams();
                            cachingParams.isInterstitialShownAsRewardedVideo = true;
                            mediationBridge.setCachingParams(cachingParams);
                        }
                        return true;
                    }
                    break;
                case "rewarded_video":
                    isAdAvailable = rewardedVideo.isAnyRewardedAdAvailable(adUnitName);
                    // An available rewarded video ends the loop with its show result, whether that
                    // result is true or false; later names are not tried.
                    if (isAdAvailable)
                        return rewardedVideo.showAnyRewardedAd(adUnitName);
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: IS: showAnyFullScreenAd: no match found for action: " + mediationAdUnit.getAdUnitName());
            }
        }
        return false;
    }

    /**
     * Maps the ad type that arrives with an ironSource callback to the ad unit id used for lookup.
     * Each known type maps to an id with the same spelling; any other type yields null, and the
     * callback is then ignored.
     */
    private String getAdUnitIdForAdType(String adType) {
        if (!isInitialised)
            return null;
        switch (adType) {
            case "banner":
                return "banner";

            case "interstitial":
                return "interstitial";

            case "rewarded_video":
                return "rewarded_video";

            default:
                return null;
        }
    }

    /**
     * After the helper records the load, both placement flags are pushed to the callbacks. Either
     * load can change rewarded availability, because the interstitial unit also counts for the
     * rewarded placement.
     */
    public void onAdLoaded(AdInfo adInfo, String adType) {
        if (!isInitialised)
            return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (null == adUnitId)
            return;
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (null != mediationAdUnit) {
            Logger.d("MireVikSDK", "Mediation: IS: onAdLoaded: " + adType + " " + adInfo.getAdUnit() + " " + adInfo.getAdNetwork() + " " + adInfo.getSegmentName());
            switch (mediationAdUnit.getMediationAdType()) {
                case "interstitial":
                    interstitial.onAdLoaded(adInfo, mediationAdUnit, mediationCallbacks);
                    mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(),
                            mediationBridge.isRewardedVideoAdAvailable());
                    break;
                case "rewarded_video":
                    rewardedVideo.onAdLoaded(adInfo, mediationAdUnit, mediationCallbacks);
                    mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(),
                            mediationBridge.isRewardedVideoAdAvailable());
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: IS: onAdLoaded: no match found for mediationAdType: " + mediationAdUnit.getMediationAdType());
            }
        }
    }

    /**
     * Only notifies the matching helper; unlike a successful load, no availability update is
     * pushed.
     */
    public void onAdLoadFailed(IronSourceError ironSourceError, String adType) {
        if (!isInitialised)
            return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (null == adUnitId)
            return;
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (null != mediationAdUnit) {
            Logger.d("MireVikSDK", "Mediation: IS: onAdLoadFailed: ad load failed for adUnit: " + mediationAdUnit.getAdUnitName() + " " + ironSourceError.getErrorMessage() + " " + mediationAdUnit.getAdUnitId());
            switch (mediationAdUnit.getMediationAdType()) {
                case "interstitial":
                    interstitial.onAdLoadFailed(mediationAdUnit, mediationCallbacks);
                    break;
                case "rewarded_video":
                    rewardedVideo.onAdLoadFailed(mediationAdUnit, mediationCallbacks);
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: IS: onAdLoadFailed: no match found for mediationAdType: " + mediationAdUnit.getMediationAdType());
            }
        }
    }

    public void onAdClicked(AdInfo adInfo, String adType) {
        if (!isInitialised)
            return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (null == adUnitId)
            return;
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (null != mediationAdUnit) {
            Logger.d("MireVikSDK", "Mediation: IS: onAdClicked: ad clicked for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId());
            String adPlacement = mediationAdUnit.getMediationAdType();
            CachingParams cachingParams = mediationBridge.getCachingParams();
            switch (adPlacement) {
                case "interstitial":
                    // An interstitial that was shown on the rewarded placement reports its click
                    // as a rewarded-video click.
                    if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit))
                        rewardedVideo.onAdClicked(mediationAdUnit, mediationCallbacks);
                    else
                        interstitial.onAdClicked(mediationAdUnit, mediationCallbacks);
                    break;
                case "rewarded_video":
                    rewardedVideo.onAdClicked(mediationAdUnit, mediationCallbacks);
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: IS: onAdClicked: no match found for mediationAdType: " + adPlacement);
            }
        }
    }

    public void onAdDisplayed(AdInfo adInfo, String adType) {
        if (!isInitialised)
            return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (null == adUnitId)
            return;
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (null != mediationAdUnit) {
            Logger.d("MireVikSDK", "Mediation: IS: onAdDisplayed: ad displayed for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId());
            String adPlacement = mediationAdUnit.getMediationAdType();
            CachingParams cachingParams = mediationBridge.getCachingParams();
            switch (adPlacement) {
                case "interstitial":
                    // Uses the same substitution check as the click handler, so the display goes
                    // to the placement the ad was shown for.
                    if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit))
                        rewardedVideo.onAdDisplayed(mediationAdUnit, mediationCallbacks);
                    else
                        interstitial.onAdDisplayed(mediationAdUnit, mediationCallbacks);
                    break;
                case "rewarded_video":
                    rewardedVideo.onAdDisplayed(mediationAdUnit, mediationCallbacks);
                    break;
                case "banner":
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: IS: onAdDisplayed: no match found for mediationAdType: " + adPlacement);
            }
        }
    }

    /**
     * Routes the failure using the substitution flag, then clears the flag and requests a new
     * interstitial. The flag must be read before resetCachingParams, or the failure would reach
     * the wrong placement.
     */
    public void onAdDisplayFailed(AdInfo adInfo, IronSourceError ironSourceError, String adType) {
        if (!isInitialised)
            return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (null == adUnitId)
            return;
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (null != mediationAdUnit) {
            Logger.d("MireVikSDK", "Mediation: IS: onAdDisplayFailed: ad display failed for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId());
            String adPlacement = mediationAdUnit.getMediationAdType();
            CachingParams cachingParams = mediationBridge.getCachingParams();
            switch (adPlacement) {
                case "interstitial":
                    if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit))
                        rewardedVideo.onAdDisplayFailed(mediationAdUnit, mediationCallbacks);
                    else
                        interstitial.onAdDisplayFailed(mediationAdUnit, mediationCallbacks);
                    mediationBridge.resetCachingParams();
                    // The interstitial is reloaded right after its display failure; no reload is
                    // requested here for a failed rewarded video.
                    interstitial.loadInterstitialAd(mediationAdUnit.getAdUnitId());
                    break;
                case "rewarded_video":
                    rewardedVideo.onAdDisplayFailed(mediationAdUnit, mediationCallbacks);
                    mediationBridge.resetCachingParams();
                    break;
                case "banner":
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: IS: onAdDisplayFailed: no match found for mediationAdType: " + adPlacement);
            }
        }
    }

    /**
     * Handles the close of a full-screen ad: it routes the event, pushes availability, resets the
     * substitution flag, and for interstitials requests the next ad, in that order.
     */
    public void onAdHidden(AdInfo adInfo, String adType) {
        if (!isInitialised)
            return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (null == adUnitId)
            return;
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (null != mediationAdUnit) {
            Logger.d("MireVikSDK", "Mediation: IS: onAdHidden: ad closed for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId());
            String adPlacement = mediationAdUnit.getMediationAdType();
            CachingParams cachingParams = mediationBridge.getCachingParams();
            switch (adPlacement) {
                case "interstitial":
                    // When the interstitial stood in for a rewarded video, the reward is granted
                    // from this close event through onUserRewarded, before the rewarded hidden
                    // callback runs.
                    if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit)) {
                        rewardedVideo.onUserRewarded(adInfo);
                        rewardedVideo.onAdHidden(mediationAdUnit, mediationCallbacks);
                    } else
                        interstitial.onAdHidden(mediationAdUnit, mediationCallbacks);
                    mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(),
                            mediationBridge.isRewardedVideoAdAvailable());
                    // The flag is reset only after routing and the availability push, so both
                    // still see the substitution.
                    mediationBridge.resetCachingParams();
                    interstitial.loadInterstitialAd(mediationAdUnit.getAdUnitId());
                    break;
                case "rewarded_video":
                    rewardedVideo.onAdHidden(mediationAdUnit, mediationCallbacks);
                    mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(),
                            mediationBridge.isRewardedVideoAdAvailable());
                    mediationBridge.resetCachingParams();
                    break;
                case "banner":
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: IS: onAdHidden: no match found for mediationAdType: " + adPlacement);
            }
        }
    }

    /**
     * Reports revenue for one impression to the callbacks, Adjust, the bridge and HistoricData.
     * The impression's ad unit is used as the lookup id, so impressions whose ad unit is not one
     * of the two registered ids are dropped.
     */
    public void onAdRevenuePaid(ImpressionData data) {
        if (!isInitialised)
            return;
        String adUnitId = data.getAdUnit();
        if (null == adUnitId)
            return;
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (null != mediationAdUnit) {
            String actualMediationAdType = mediationAdUnit.getMediationAdType();
            CachingParams cachingParams = mediationBridge.getCachingParams();
            Logger.d("MireVikSDK", "Mediation: IS: onAdRevenuePaid: adPlayedAs: " + actualMediationAdType + " " + cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit));
            // The placement is rewarded_video when an interstitial was shown as a substitute,
            // otherwise the unit's own type. HistoricData still receives the real mediation type
            // alongside this placement.
            String adPlacement = cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit)
                    ?
                    "rewarded_video" : actualMediationAdType;
            // The event is reported with "ironSource" as the mediation name, currency "USD", the
            // full impression data as a string and the ironSource SDK version. The lambda runs
            // through MediationBridge.forwardUnityEvent rather than being called here.
            MediationBridge.forwardUnityEvent(() ->
                    mediationCallbacks.onAdRevenueReceived(adPlacement, "ironSource", data.getAdNetwork(),
                            data.getAdUnit(), data.getInstanceName(), data.getRevenue(), "USD", data.getAllData().toString(),
                            IronSourceUtils.getSDKVersion()));
            // Adjust receives the raw revenue with the network, ad unit and placement taken from
            // the impression.
            AdjustBridge.getInstance().trackAdRevenue("ironsource_sdk", data.getRevenue(), data.getAdNetwork(),
                    data.getAdUnit(), data.getPlacement());

            mediationBridge.fireAdPlacementAdjustEvent(adPlacement, data.getRevenue());

            // eCPM is revenue times 1000, rounded to six decimals by formatting and parsing the
            // value back. Locale.US keeps a dot as the decimal separator, so Double.parseDouble
            // can read the string. Example: revenue 0.0012345678 gives 1.2345678, formatted as
            // "1.234568", stored as 1.234568.
            double eCpmValue = Double.parseDouble(String.format(Locale.US, "%.6f",
                    Double.valueOf(data.getRevenue().doubleValue() * 1000.0)));

            // Records one impression (count 1.0) with its eCPM and raw revenue, under both the
            // real ad type and the placement it was shown for.
            HistoricData.getInstance().updateAdImpressionInfo(mediationAdUnit.getMediationAdType(), adPlacement, eCpmValue, 1.0,
                    data.getRevenue());

            Logger.d("MireVikSDK", "Mediation: IS: onAdRevenuePaid: ad paid for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId() + " "
                    + data.getRevenue() + " " + data.getAdNetwork() + " " + data.getPlacement());
        }
    }
}
