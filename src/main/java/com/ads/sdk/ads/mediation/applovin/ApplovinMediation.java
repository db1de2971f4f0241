/*
 * Bridges the AppLovin MAX SDK to the shared mediation layer: it builds per-format ad unit holders
 * from configured ids, answers availability, cpm and show requests, and receives the MAX callbacks
 * of every ad object it is wired to. The query and show methods return an empty, zero or false
 * result until initialiseApplovin has run. Each callback resolves its ad unit id to a
 * MediationAdUnit and routes it to that format's holder, updating caching counters, trackers and
 * lifecycle data. Cross-placement flags in the bridge's CachingParams, set when a show succeeds,
 * decide which holder receives the later display, click, close, reward and revenue callbacks.
 */
package com.ads.sdk.ads.mediation.applovin;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.SdkManager;
import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.AdLifecycleDataCapturer;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.adTypes.appOpen.AppOpen;
import com.ads.sdk.ads.mediation.applovin.adTypes.banner.Banner;
import com.ads.sdk.ads.mediation.applovin.adTypes.banner.SingleBanner;
import com.ads.sdk.ads.mediation.applovin.adTypes.interstitial.Interstitial;
import com.ads.sdk.ads.mediation.applovin.adTypes.video.RewardedVideo;
import com.ads.sdk.ads.mediation.features.adCaching.AdCaching;
import com.ads.sdk.ads.mediation.features.bannerCaching.BannerCaching;
import com.ads.sdk.ads.model.AdRequestInfo;
import com.ads.sdk.ads.model.CachingParams;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.ads.model.trackings.AdsTracker;
import com.ads.sdk.supplemental.CommonSdkHandler;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.track.TrackerShared;
import com.ads.sdk.supplemental.user.User;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.mirevik.common.client.ads.forceClose.ForceCloseAdsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

/**
 * This class provides all Mediation related functions and callbacks on Applovin mediated network.
 */
public class ApplovinMediation implements MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener {
    /**
     * Holder used when banner caching is on at init time; it is built from every configured banner
     * id. It stays null when caching is off or no banner ids exist, which is why each use is
     * null-checked.
     */
    private Banner banner;
    /**
     * Holder used when banner caching is off; it wraps a single banner unit. At most one of banner
     * and singleBanner is created, chosen by the caching flag read in initialiseAdUnits, and later
     * calls read the flag again to pick which one to use.
     */
    private SingleBanner singleBanner;
    /**
     * Interstitial holder; its unit names feed the interstitial placement list and are also
     * appended to the rewarded placement list without any flag check.
     */
    private Interstitial interstitial;
    private RewardedVideo rewardedVideo;
    /**
     * App open holder; it is the last fallback in both ad unit lookups, and its show result is
     * returned directly without trying another unit.
     */
    private AppOpen appOpen;
    /**
     * Set only after consent and ad unit creation finish in initialiseApplovin; until then both
     * lookups return null, so MAX callbacks that arrive earlier are dropped by their null checks.
     */
    private boolean isInitialised = false;
    /**
     * Outward callback sink stored at initialisation; holder callbacks, availability pushes and
     * revenue events all go through it.
     */
    private MediationCallbacks mediationCallbacks;
    /**
     * Shared bridge supplying caching params, ad request info, banner show flags and placement
     * availability; the same instance is handed to both banner holders.
     */
    private final MediationBridge mediationBridge;

    /**
     * Only stores the bridge; no SDK or ad unit work happens until initialiseApplovin is called.
     */
    public ApplovinMediation(MediationBridge mediationBridge) {
        this.mediationBridge = mediationBridge;
    }

    /**
     * Registers the given instance as ad, revenue and review listener on a banner view, so its
     * load, click, revenue and creative id callbacks all land in this class. The overloads below
     * do the same for the interstitial, rewarded and app open ad objects; without all three
     * setters the matching callback methods here would never run for that object.
     */
    public static void wireListeners(MaxAdView maxAdView, ApplovinMediation applovinMediation) {
        maxAdView.setListener(applovinMediation);
        maxAdView.setRevenueListener(applovinMediation);
        maxAdView.setAdReviewListener(applovinMediation);
    }

    public static void wireListeners(MaxInterstitialAd maxInterstitialAd, ApplovinMediation applovinMediation) {
        maxInterstitialAd.setListener(applovinMediation);
        maxInterstitialAd.setRevenueListener(applovinMediation);
        maxInterstitialAd.setAdReviewListener(applovinMediation);
    }

    public static void wireListeners(MaxRewardedAd maxRewardedAd, ApplovinMediation applovinMediation) {
        maxRewardedAd.setListener(applovinMediation);
        maxRewardedAd.setRevenueListener(applovinMediation);
        maxRewardedAd.setAdReviewListener(applovinMediation);
    }

    public static void wireListeners(MaxAppOpenAd maxAppOpenAd, ApplovinMediation applovinMediation) {
        maxAppOpenAd.setListener(applovinMediation);
        maxAppOpenAd.setRevenueListener(applovinMediation);
        maxAppOpenAd.setAdReviewListener(applovinMediation);
    }

    /**
     * This function applies the consent status, creates the ad units and stores the callbacks.
     */
    public void initialiseApplovin(Activity activity, boolean consent, MediationCallbacks mediationCallbacks) {
        // Stored first, before the holders are created, because every holder callback below is
        // routed through this field.
        this.mediationCallbacks = mediationCallbacks;
        // Consent is applied before the holders exist, so the privacy flags are already set when
        // each holder's init runs.
        handleConsentStatus(activity, consent);

        Log.i("MireVikSDK", "Mediation: Max: initialiseApplovin: onSdkInitialized");

        initialiseAdUnits(activity);
        // The flag is set last; any callback arriving while the holders initialise finds no unit
        // through the lookups and is ignored.
        isInitialised = true;
    }

    public void showMediationDebugger() {
        if (!isInitialised)
            return;

        // Reaches the SDK through the activity held by SdkManager rather than one passed in;
        // before initialisation nothing is shown.
        AppLovinSdk.getInstance(SdkManager.getInstance().appActivity).showMediationDebugger();
    }

    /**
     * This function creates all mediation adunits.
     */
    private void initialiseAdUnits(Activity activity) {
        // Banner-Max
        if (BannerCaching.getInstance().getBannerCachingOn()) {
            // With banner caching on, every configured banner id becomes a unit; each entry's key
            // and value are passed as the first two constructor arguments, and both type arguments
            // are banner.
            Map<String, String> adUnitIdMap = ApplovinAdUnits.getAllAdUnitIdsForAdType("banner");
            if (!adUnitIdMap.isEmpty()) {
                List<MediationAdUnit> mediationAdUnitList = new ArrayList<>();
                for (Map.Entry<String, String> entry : adUnitIdMap.entrySet()) {
                    mediationAdUnitList.add(new MediationAdUnit(entry.getKey(), entry.getValue(), "banner", "banner"));
                }
                banner = new Banner(activity, this.mediationBridge, mediationAdUnitList);
                banner.init(this);
            }
        } else {
            // Without caching, the loop breaks after its first pass, so only the unit built from
            // whichever entry the map yields first is used; with ids for two banner units, the
            // second is never wrapped.
            Map<String, String> adUnitIdMap = ApplovinAdUnits.getAllAdUnitIdsForAdType("banner");
            if (!adUnitIdMap.isEmpty()) {
                List<MediationAdUnit> mediationAdUnitList = new ArrayList<>();
                for (Map.Entry<String, String> entry : adUnitIdMap.entrySet()) {
                    mediationAdUnitList.add(new MediationAdUnit(entry.getKey(), entry.getValue(), "banner", "banner"));
                    singleBanner = new SingleBanner(activity, this.mediationBridge, mediationAdUnitList.get(0));
                    singleBanner.init(this);
                    break;
                }
            }
        }

        // Interstitial-Max
        Map<String, String> adUnitIdMap = ApplovinAdUnits.getAllAdUnitIdsForAdType("interstitial");
        if (!adUnitIdMap.isEmpty()) {
            List<MediationAdUnit> mediationAdUnitList = new ArrayList<>();
            for (Map.Entry<String, String> entry : adUnitIdMap.entrySet()) {
                mediationAdUnitList.add(new MediationAdUnit(entry.getKey(), entry.getValue(), "interstitial", "interstitial"));
            }
            interstitial = new Interstitial(activity, mediationAdUnitList);
            interstitial.init(this);
        }

        // Rewarded-Max
        adUnitIdMap = ApplovinAdUnits.getAllAdUnitIdsForAdType("rewarded_video");
        if (!adUnitIdMap.isEmpty()) {
            List<MediationAdUnit> mediationAdUnitList = new ArrayList<>();
            for (Map.Entry<String, String> entry : adUnitIdMap.entrySet()) {
                mediationAdUnitList.add(new MediationAdUnit(entry.getKey(), entry.getValue(), "rewarded_video", "rewarded_video"));
            }
            rewardedVideo = new RewardedVideo(activity, mediationAdUnitList);
            rewardedVideo.init(this);
        }

        // AppOpen-Max
        adUnitIdMap = ApplovinAdUnits.getAllAdUnitIdsForAdType("app_open");
        if (!adUnitIdMap.isEmpty()) {
            List<MediationAdUnit> mediationAdUnitList = new ArrayList<>();
            for (Map.Entry<String, String> entry : adUnitIdMap.entrySet()) {
                mediationAdUnitList.add(new MediationAdUnit(entry.getKey(), entry.getValue(), "app_open", "app_open"));
            }
            appOpen = new AppOpen(activity, mediationAdUnitList);
            appOpen.init(this);
        }
    }

    /**
     * This function must be called to initialise other sdk features.
     */
    public void initialiseFeatures(Activity activity) {

    }

    /**
     * This function should be called on activity's onResume.
     */
    public void onResume(Activity activity) {
        // Re-enables banner display on resume only when caching is on and the bridge records that
        // a banner was showing; without caching, resume changes nothing here.
        if (BannerCaching.getInstance().getBannerCachingOn()) {
            if (mediationBridge.getShowingBannerAd()) {
                mediationBridge.setShouldShowBannerAd(true);

                if (banner != null) {
                    banner.checkAndShowBannerAd(null);
                }
            }
        }
    }

    /**
     * This function should be called on activity's onPause.
     */
    public void onPause(Activity activity) {
        // Pairs with onResume: with caching on, pausing clears the bridge's should-show flag,
        // which onResume sets back only if a banner was showing.
        if (BannerCaching.getInstance().getBannerCachingOn()) {
            mediationBridge.setShouldShowBannerAd(false);
        }
    }

    private void handleConsentStatus(Activity activity, boolean consent) {
        // Consent true grants consent and turns do-not-sell off; false withholds consent and turns
        // do-not-sell on, both using the given activity as context.
        AppLovinPrivacySettings.setHasUserConsent(consent, activity);
        AppLovinPrivacySettings.setDoNotSell(!consent, activity);
    }

    /**
     * Show banner ad.
     *
     * @return true or false indicating call status.
     */
    public boolean showBannerAd() {
        if (!isInitialised)
            return false;

        // The caching flag is read again at call time to choose the holder; if no holder of that
        // kind was built, nothing is shown yet true is still returned.
        if (BannerCaching.getInstance().getBannerCachingOn()) {
            if (banner != null) {
                banner.checkAndShowBannerAd(null);
            }
        } else {
            if (singleBanner != null) {
                singleBanner.showBannerAd();
            }
        }

        return true;
    }

    /**
     * Hide banner ad.
     *
     * @return true or false indicating call status.
     */
    public boolean hideBannerAd() {
        if (!isInitialised)
            return false;

        // Same holder choice as showBannerAd; true means only that the mediation was initialised,
        // not that a banner was hidden.
        if (BannerCaching.getInstance().getBannerCachingOn()) {
            if (banner != null) {
                banner.hideBannerAd();
            }
        } else {
            if (singleBanner != null) {
                singleBanner.hideBannerAd();
            }
        }

        return true;
    }

    /**
     * Get the number of these ad type ads loaded in these adunits.
     *
     * @return Number of these ad type ads loaded in these adunits.
     */
    public int getNumAdsLoadedForItAdType() {
        if (!isInitialised)
            return 0;

        int numAdsLoaded = 0;
        // Counts interstitial units that are both flagged loaded on the unit and reported
        // available by the holder. For three units where two are flagged loaded but the holder
        // reports only one of those available, the result is 1. Names that resolve to no unit are
        // skipped.
        for (String adUnitName : interstitial.getAllAdUnitNames()) {
            MediationAdUnit ad = getAdUnitForAdUnitName(adUnitName);
            if (ad == null)
                continue;

            if (ad.isAdLoaded() && interstitial.isAnyInterstitialAdAvailable(adUnitName)) {
                numAdsLoaded++;
            }
        }

        return numAdsLoaded;
    }

    /**
     * Is that these ad type ads are loaded in the given adunit.
     *
     * @param mediationAdUnit Adunit.
     * @return true or false depending on whether these ad type ads are loaded in the adunit.
     */
    public boolean isItAdTypeLoaded(MediationAdUnit mediationAdUnit) {
        if (!isInitialised)
            return false;

        // Null units, units not flagged loaded and units the holder has no available ad for all
        // give false.
        return (mediationAdUnit != null && mediationAdUnit.isAdLoaded() && interstitial.isAnyInterstitialAdAvailable(mediationAdUnit.getAdUnitName()));
    }

    /**
     * Get the list of adunits for these ad type ads.
     *
     * @return the list of adunits names.
     */
    public List<String> getItAdTypeAdUnitNames() {
        return !isInitialised ? new ArrayList<>() : interstitial.getAllAdUnitNames();
    }

    /**
     * Get the list of adunits for these ad type ads.
     *
     * @return the list of adunits.
     */
    public List<MediationAdUnit> getItAdTypeAdUnits() {
        return !isInitialised ? new ArrayList<>() : interstitial.getAllAdUnits();
    }

    /**
     * Is Interstitial ad available.
     *
     * @return true or false depending on Interstitial ad availability.
     */
    public boolean isInterstitialAdAvailable() {
        // Uses the unsorted placement list because order does not change the answer; any one
        // available unit makes it true.
        return isInitialised && isAnyFullScreenAdAvailable(getAdUnitNamesForInterstitial());
    }

    /**
     * Show any available Interstitial ad.
     *
     * @return true or false depending on Interstitial ad showing status.
     */
    public boolean showInterstitialAd() {
        // Showing uses the cpm-sorted list, so the unit with the highest interstitial cpm that has
        // an available ad is tried first.
        return isInitialised && showAnyFullScreenAd(getSortedAdUnitNamesForInterstitial(), "interstitial");
    }

    /**
     * Get list of adunits names for the Interstitial ad placement.
     *
     * @return List of adunits names for the Interstitial ad placement.
     */
    public List<String> getAdUnitNamesForInterstitial() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised)
            return adUnitNames;

        // Interstitial units come first; rewarded units join only when ad caching allows the
        // rewarded type in the interstitial placement, which is how a rewarded ad can fill an
        // interstitial slot.
        adUnitNames.addAll(interstitial.getAllAdUnitNames());

        if (AdCaching.getInstance().getAdCachingIsRvAdTypeOnForItPlacement()) {
            adUnitNames.addAll(rewardedVideo.getAllAdUnitNames());
        }

        return adUnitNames;
    }

    /**
     * Get list of sorted(as per cpm) adunits names for the Interstitial ad placement.
     *
     * @return List of sorted(as per cpm) adunits names for the Interstitial ad placement.
     */
    public List<String> getSortedAdUnitNamesForInterstitial() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised)
            return adUnitNames;

        adUnitNames.addAll(interstitial.getAllAdUnitNames());

        if (AdCaching.getInstance().getAdCachingIsRvAdTypeOnForItPlacement()) {
            adUnitNames.addAll(rewardedVideo.getAllAdUnitNames());
        }

        // Sorts descending by each unit's interstitial cpm, with unresolved names counted as 0.0:
        // cpms 1.0, 3.0 and 2.0 order as 3.0, 2.0, 1.0. Rewarded units in this list are ranked by
        // their interstitial cpm too, not their plain cpm. List.sort is stable, so equal cpms keep
        // the interstitial-then-rewarded order.
        adUnitNames.sort((s1, s2) -> {
            MediationAdUnit ad1 = getAdUnitForAdUnitName(s1);
            MediationAdUnit ad2 = getAdUnitForAdUnitName(s2);
            double adCpm1 = (ad1 != null ? ad1.getCpm("interstitial") : 0.0);
            double adCpm2 = (ad2 != null ? ad2.getCpm("interstitial") : 0.0);

            return Double.compare(adCpm2, adCpm1);
        });

        // Logs the plain and interstitial cpm per unit for diagnostics only; the order is already
        // fixed.
        for (String adUnitName : adUnitNames) {
            MediationAdUnit ad = getAdUnitForAdUnitName(adUnitName);
            double cpmRV = (ad != null ? ad.getCpm() : 0.0);
            double cpmIT = (ad != null ? ad.getCpm("interstitial") : 0.0);
            Logger.d("MireVikSDK", "Mediation: Max: getSortedAdUnitNamesForInterstitial: adUnit cpm data:" + adUnitName + " " + cpmRV + " " + cpmIT);
        }

        return adUnitNames;
    }

    /**
     * Get the highest loaded cpm in the Interstitial ad placement.
     *
     * @return Highest loaded cpm in the Interstitial ad placement.
     */
    public double getMaxLoadedCpmForItAdPlacement() {
        if (!isInitialised)
            return 0.0;

        // Walks the sorted list and returns the first loaded unit's interstitial cpm, which is the
        // highest loaded one. With sorted cpms 4.0 (not loaded), 2.5 (loaded) and 1.0 (loaded) the
        // result is 2.5; no loaded unit gives 0.0. Only the unit's loaded flag is checked, not the
        // holder's availability.
        for (String adUnitName : getSortedAdUnitNamesForInterstitial()) {
            MediationAdUnit ad = getAdUnitForAdUnitName(adUnitName);
            if (ad != null && ad.isAdLoaded()) {
                return ad.getCpm("interstitial");
            }
        }

        return 0.0;
    }

    /**
     * Get list of adunits for the Interstitial ad placement.
     *
     * @return list of adunits for the Interstitial ad placement.
     */
    public List<MediationAdUnit> getItAdPlacementAdUnits() {
        if (!isInitialised)
            return new ArrayList<>();

        List<MediationAdUnit> adUnits = new ArrayList<>();
        // Adds each lookup result as is, so a name that resolves to no unit contributes a null
        // entry; the order follows getAdUnitNamesForInterstitial.
        for (String adUnitName : getAdUnitNamesForInterstitial()) {
            adUnits.add(getAdUnitForAdUnitName(adUnitName));
        }

        return adUnits;
    }

    /**
     * Get the number of these ad type ads loaded in these adunits.
     *
     * @return Number of these ad type ads loaded in these adunits.
     */
    public int getNumAdsLoadedForRvAdType() {
        if (!isInitialised)
            return 0;

        int numAdsLoaded = 0;
        // Same counting rule as the interstitial version, applied to the rewarded holder's units
        // and availability.
        for (String adUnitName : rewardedVideo.getAllAdUnitNames()) {
            MediationAdUnit ad = getAdUnitForAdUnitName(adUnitName);
            if (ad == null)
                continue;

            if (ad.isAdLoaded() && rewardedVideo.isAnyRewardedAdAvailable(adUnitName)) {
                numAdsLoaded++;
            }
        }

        return numAdsLoaded;
    }

    /**
     * Is that these ad type ads are loaded in the given adunit.
     *
     * @param mediationAdUnit Adunit.
     * @return true or false depending on whether these ad type ads are loaded in the adunit.
     */
    public boolean isRvAdTypeLoaded(MediationAdUnit mediationAdUnit) {
        if (!isInitialised)
            return false;

        return (mediationAdUnit != null && mediationAdUnit.isAdLoaded() && rewardedVideo.isAnyRewardedAdAvailable(mediationAdUnit.getAdUnitName()));
    }

    /**
     * Get the list of adunits for these ad type ads.
     *
     * @return the list of adunits names.
     */
    public List<String> getRvAdTypeAdUnitNames() {
        return !isInitialised ? new ArrayList<>() : rewardedVideo.getAllAdUnitNames();
    }

    /**
     * Get the list of adunits for these ad type ads.
     *
     * @return the list of adunits.
     */
    public List<MediationAdUnit> getRvAdTypeAdUnits() {
        return !isInitialised ? new ArrayList<>() : rewardedVideo.getAllAdUnits();
    }

    /**
     * Is Rewarded Video ad available.
     *
     * @return true or false depending on Rewarded Video ad availability.
     */
    public boolean isRewardedVideoAdAvailable() {
        // Same rule as interstitial availability, against the rewarded placement list, which
        // includes interstitial units.
        return isInitialised && isAnyFullScreenAdAvailable(getAdUnitNamesForRewardedVideo());
    }

    /**
     * Show any available Rewarded Video ad.
     *
     * @return true or false depending on Rewarded Video ad showing status.
     */
    public boolean showRewardedVideoAd() {
        // Shows in plain cpm order, so a higher-cpm interstitial unit can be shown in place of a
        // rewarded ad and is then flagged as such.
        return isInitialised && showAnyFullScreenAd(getSortedAdUnitNamesForRewardedVideo(), "rewarded_video");
    }

    /**
     * Get list of adunits names for the Rewarded Video ad placement.
     *
     * @return List of adunits names for the Rewarded Video ad placement.
     */
    public List<String> getAdUnitNamesForRewardedVideo() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised)
            return adUnitNames;

        // Rewarded units first, then interstitial units, with no caching flag check: unlike the
        // interstitial placement, the rewarded placement considers interstitial units as fallbacks
        // whenever initialised.
        adUnitNames.addAll(rewardedVideo.getAllAdUnitNames());
        adUnitNames.addAll(interstitial.getAllAdUnitNames());

        return adUnitNames;
    }

    /**
     * Get list of sorted(as per cpm) adunits names for the Rewarded Video ad placement.
     *
     * @return List of sorted(as per cpm) adunits names for the Rewarded Video ad placement.
     */
    private List<String> getSortedAdUnitNamesForRewardedVideo() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised)
            return adUnitNames;

        adUnitNames.addAll(rewardedVideo.getAllAdUnitNames());
        adUnitNames.addAll(interstitial.getAllAdUnitNames());

        // Ranks by the plain getCpm() value, descending, unlike the interstitial placement's
        // interstitial cpm; unresolved names count as 0.0 and move to the end.
        adUnitNames.sort((s1, s2) -> {
            MediationAdUnit ad1 = getAdUnitForAdUnitName(s1);
            MediationAdUnit ad2 = getAdUnitForAdUnitName(s2);
            double adCpm1 = (ad1 != null ? ad1.getCpm() : 0.0);
            double adCpm2 = (ad2 != null ? ad2.getCpm() : 0.0);

            return Double.compare(adCpm2, adCpm1);
        });

        for (String adUnitName : adUnitNames) {
            MediationAdUnit ad = getAdUnitForAdUnitName(adUnitName);
            double cpmRV = (ad != null ? ad.getCpm() : 0.0);
            Logger.d("MireVikSDK", "Mediation: Max: getAdUnitNamesForRewardedVideo: adUnit cpm data:" + adUnitName + " " + cpmRV);
        }

        return adUnitNames;
    }

    /**
     * Get list of adunits for the Rewarded Video ad placement.
     *
     * @return list of adunits for the Rewarded Video ad placement.
     */
    public List<MediationAdUnit> getRvAdPlacementAdUnits() {
        if (!isInitialised)
            return new ArrayList<>();

        List<MediationAdUnit> adUnits = new ArrayList<>();
        // Mirrors getItAdPlacementAdUnits: lookup results are added as is, nulls included, in
        // placement list order.
        for (String adUnitName : getAdUnitNamesForRewardedVideo()) {
            adUnits.add(getAdUnitForAdUnitName(adUnitName));
        }

        return adUnits;
    }

    /*
     * App Open Ad.
     */
    public boolean isAppOpenAdAvailable() {
        return isInitialised && isAnyFullScreenAdAvailable(getAdUnitNamesForAppOpen());
    }

    public boolean showAppOpenAd() {
        // Uses the fixed one-name list unsorted, since app open has no cpm ordering.
        return isInitialised && showAnyFullScreenAd(getAdUnitNamesForAppOpen(), "app_open");
    }

    /**
     * Get list of adunits names for the App Open ad placement.
     *
     * @return List of adunits names for the App Open ad placement.
     */
    private List<String> getAdUnitNamesForAppOpen() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised)
            return adUnitNames;

        // This single name is the only one returned, so a configured app open unit is reachable
        // through the placement only if its name matches it.
        adUnitNames.add("app_open_ad_1_max");
        return adUnitNames;
    }

    /**
     * This function gets current loaded cpm for any mediation adunit and the given ad placement data.
     *
     * @param adPlacement an ad placement such as interstitial.
     */
    private String getAdTypeAdCpmsToTrack(String adPlacement) {
        // Builds an @-joined list of loaded cpms, one slot per unit name of the ad type in holder
        // order, using the plain getCpm() for both types. Invalid strings, placements other than
        // interstitial or rewarded_video, and an empty name list give the fixed triple of nulls.
        if (!Util.isValidString(adPlacement)) {
            return "null@null@null";
        }

        List<String> adUnitNames;

        if (adPlacement.equals("interstitial")) {
            adUnitNames = getItAdTypeAdUnitNames();
        } else if (adPlacement.equals("rewarded_video")) {
            adUnitNames = getRvAdTypeAdUnitNames();
        } else {
            return "null@null@null";
        }

        if (adUnitNames.isEmpty()) {
            return "null@null@null";
        }
        StringBuilder cpmsString = new StringBuilder();

        for (String adUnitName : adUnitNames) {
            if (cpmsString.length() > 0) {
                cpmsString.append("@");
            }

            if (adUnitName.isEmpty()) {
                continue;
            }

            MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
            if (mediationAdUnit == null || !mediationAdUnit.isAdLoaded() || mediationAdUnit.getCpm() <= 0) {
                cpmsString.append("null");
            } else {
                cpmsString.append(mediationAdUnit.getCpm());
            }
        }
        return cpmsString.toString();
    }

    /**
     * This function destroys all loaded ads for the given adunit.
     *
     * @param mediationAdUnit MediationAdUnit for which ads are to be destroyed.
     */
    public boolean destroyAd(MediationAdUnit mediationAdUnit) {
        if (mediationAdUnit == null) {
            return false;
        }

        // Only rewarded and interstitial units are destroyed here; banner and app open units are
        // logged and return false. On success the matching destroy counter is incremented and both
        // trackers are updated with only their last boolean set.
        switch (mediationAdUnit.getMediationAdType()) {
            case "rewarded_video":
                boolean rvResult = rewardedVideo.destroyAd(mediationAdUnit, this);
                if (rvResult) {
                    AdCaching.getInstance().incRvAdTypeDestroys();
                    AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), false, false, false, false, true);
                    AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "rewarded_video", false, false, false, true);
                }

                return rvResult;
            case "interstitial":
                boolean itResult = interstitial.destroyAd(mediationAdUnit, this);
                if (itResult) {
                    AdCaching.getInstance().incItAdTypeDestroys();
                    AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), false, false, false, false, true);
                    AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "interstitial", false, false, false, true);
                }

                return itResult;
            default:
                Logger.d("MireVikSDK", "Mediation: Max: destroyAd: no match found for action: " + mediationAdUnit.getMediationAdType());
                return false;
        }
    }

    /**
     * This function returns mediation adunit for the given adunit id.
     *
     * @param adUnitId the mediation adunit id.
     * @return mediation adunit for the given adunit id.
     */
    private MediationAdUnit getAdUnitForAdUnitId(String adUnitId) {
        // Searches the banner holder selected by the current caching flag, then interstitial,
        // rewarded and app open, returning the first match. Every MAX callback uses this to map an
        // id back to its unit, so an id no holder knows ends that callback.
        if (!isInitialised)
            return null;

        MediationAdUnit mediationAdUnit = null;
        if (BannerCaching.getInstance().getBannerCachingOn()) {
            if (banner != null) {
                mediationAdUnit = banner.getAdUnitForAdUnitId(adUnitId);
            }
        } else {
            if (singleBanner != null) {
                mediationAdUnit = singleBanner.getAdUnitForAdUnitId(adUnitId);
            }
        }
        if (mediationAdUnit != null) {
            return mediationAdUnit;
        } else {
            mediationAdUnit = interstitial.getAdUnitForAdUnitId(adUnitId);
            if (mediationAdUnit != null) {
                return mediationAdUnit;
            } else {
                mediationAdUnit = rewardedVideo.getAdUnitForAdUnitId(adUnitId);
                if (mediationAdUnit != null) {
                    return mediationAdUnit;
                } else {
                    return appOpen != null ? appOpen.getAdUnitForAdUnitId(adUnitId) : null;
                }
            }
        }
    }

    /**
     * This function returns mediation adunit for the given adunit name.
     *
     * @param adUnitName the mediation adunit name.
     * @return mediation adunit for the given adunit name.
     */
    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        // The search order is the same as the id lookup. Once initialised, the interstitial and
        // rewarded holders are used without null checks, so each of those types needs at least
        // one configured unit. A missing app open holder yields null.
        if (!isInitialised)
            return null;

        MediationAdUnit mediationAdUnit = null;
        if (BannerCaching.getInstance().getBannerCachingOn()) {
            if (banner != null) {
                mediationAdUnit = banner.getAdUnitForAdUnitName(adUnitName);
            }
        } else {
            if (singleBanner != null) {
                mediationAdUnit = singleBanner.getAdUnitForAdUnitName(adUnitName);
            }
        }

        if (mediationAdUnit != null) {
            return mediationAdUnit;
        } else {
            mediationAdUnit = interstitial.getAdUnitForAdUnitName(adUnitName);
            if (mediationAdUnit != null) {
                return mediationAdUnit;
            } else {
                mediationAdUnit = rewardedVideo.getAdUnitForAdUnitName(adUnitName);
                if (mediationAdUnit != null) {
                    return mediationAdUnit;
                } else {
                    return appOpen != null ? appOpen.getAdUnitForAdUnitName(adUnitName) : null;
                }
            }
        }
    }

    /**
     * This function updates the adunit id to adunit map for the mediaton network.
     *
     * @param adUnitId     the mediation adunit id.
     * @param mediationAdUnit the mediation adunit for the given adunit id.
     */
    private void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit mediationAdUnit) {
        // Replaces the stored unit in whichever full-screen holder already knows the id,
        // interstitial first; ids held only by a banner or app open holder, and unknown ids,
        // change nothing.
        if (!isInitialised)
            return;

        if (interstitial != null && interstitial.getAdUnitForAdUnitId(adUnitId) != null) {
            interstitial.updateAdUnitIdToAdUnitMap(adUnitId, mediationAdUnit);
        } else if (rewardedVideo != null && rewardedVideo.getAdUnitForAdUnitId(adUnitId) != null) {
            rewardedVideo.updateAdUnitIdToAdUnitMap(adUnitId, mediationAdUnit);
        }
    }

    /**
     * This function check if any full screen ad is available in any of the given list of adunits.
     *
     * @param adUnitNames the list of mediation adunit names.
     * @return true or false indicating full screen ad availability.
     */
    private boolean isAnyFullScreenAdAvailable(List<String> adUnitNames) {
        if (!isInitialised)
            return false;

        // Returns true at the first unit whose own holder reports an available ad; the unit's type
        // picks the holder, so rewarded units in the interstitial list are checked against the
        // rewarded holder. Only the holder's answer counts here, not the unit's loaded flag.
        for (String adUnitName : adUnitNames) {
            MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
            if (mediationAdUnit == null)
                continue;

            boolean adAvailable = false;
            switch (mediationAdUnit.getMediationAdType()) {
                case "rewarded_video":
                    adAvailable = rewardedVideo.isAnyRewardedAdAvailable(adUnitName);
                    break;
                case "interstitial":
                    adAvailable = interstitial.isAnyInterstitialAdAvailable(adUnitName);
                    break;
                case "app_open":
                    adAvailable = appOpen.isAnyAppOpenAdAvailable(adUnitName);
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: Max: isAnyFullScreenAdAvailable: no match found for action: " + mediationAdUnit.getAdUnitName());
                    break;
            }
            if (adAvailable) {
                return true;
            }
        }

        return false;
    }

    /**
     * This function shows any full screen ad if available in any of the given list of adunits and for the given ad placement data.
     *
     * @param adUnitNames        the list of mediation adunit names.
     * @param adPlacementRequest fullscreen ad placement data for which ad is to be shown.
     * @return true or false indicating full screen ad show status.
     */
    public boolean showAnyFullScreenAd(List<String> adUnitNames, String adPlacementRequest) {
        if (!isInitialised)
            return false;

        Logger.d("MireVikSDK", "Mediation: Max: showAnyFullScreenAd: adUnit names in show call: " + adUnitNames + ", for adPlacement: " + adPlacementRequest);

        // Both resets run before any show attempt so cross-placement flags from the previous show
        // cannot steer the callbacks of this one; they run even when nothing ends up shown.
        CommonSdkHandler.getInstance().forceCloseDone = false;
        mediationBridge.resetCachingParams();

        // Tries units in the given order and stops at the first successful show; a unit whose
        // availability check passes but whose show returns false lets the loop go on to the next
        // name.
        for (String adUnitName : adUnitNames) {
            MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
            if (mediationAdUnit == null)
                continue;

            switch (mediationAdUnit.getMediationAdType()) {
                case "rewarded_video":
                    if (rewardedVideo.isAnyRewardedAdAvailable(adUnitName) && rewardedVideo.showAnyRewardedAd(adUnitName, adPlacementRequest)) {
                        // A rewarded ad shown for an interstitial request is flagged in the
                        // caching params; the display, click, close, reward and revenue callbacks
                        // read this flag to treat it as an interstitial. The edited object is
                        // written back through setCachingParams.
                        if (adPlacementRequest.equals("interstitial")) {
                            CachingParams cachingParams = mediationBridge.getCachingParams();
                            cachingParams.isRewardedVideoShownAsInterstitial = true;
                            mediationBridge.setCachingParams(cachingParams);
                        }
                        return true;
                    }
                    break;
                case "interstitial":
                    if (interstitial.isAnyInterstitialAdAvailable(adUnitName) && interstitial.showAnyInterstitialAd(adUnitName, adPlacementRequest)) {
                        // The mirror case: an interstitial shown for a rewarded request is
                        // flagged, so its close later grants the reward and its revenue is booked
                        // to the rewarded placement.
                        if (adPlacementRequest.equals("rewarded_video")) {
                            CachingParams cachingParams = mediationBridge.getCachingParams();
                            cachingParams.isInterstitialShownAsRewardedVideo = true;
                            mediationBridge.setCachingParams(cachingParams);
                        }
                        return true;
                    }
                    break;
                case "app_open":
                    // Unlike the other types, an available app open ad ends the loop with the show
                    // call's own result, true or false, without trying later names.
                    if (appOpen.isAnyAppOpenAdAvailable(adUnitName)) {
                        return appOpen.showAnyAppOpenAd(adUnitName);
                    }
                    break;
                default:
                    Logger.d("MireVikSDK", "Mediation: Max: showAnyFullScreenAd: no match found for action: " + mediationAdUnit.getAdUnitName());
                    break;
            }
        }

        return false;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        String adUnitId = maxAd.getAdUnitId();
        // Callbacks for ads without a unit id, or with an id no holder knows, are ignored.
        if (adUnitId == null) {
            return;
        }

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        Logger.d("MireVikSDK", "Mediation: Max: onAdLoaded: ad loaded for adUnit: " + mediationAdUnit.getAdUnitName() + " " + maxAd.getNetworkName() + " " + mediationAdUnit.getAdUnitId());

        // Scales per-impression revenue by 1000 and rounds to six places: 0.0012345678 becomes
        // 1.2345678, formatted as 1.234568. Locale.US forces a decimal point, which
        // Double.parseDouble needs; a locale with a comma decimal separator would make the parse
        // throw.
        double adImpressionRevenue = Double.parseDouble(String.format(Locale.US, "%.6f", (maxAd.getRevenue() * 1000)));
        AdRequestInfo adRequest = mediationBridge.getRequestInfoForAdUnitName(mediationAdUnit.getAdUnitName());

        // Set when a post-load destroy pass runs, and handed to the lifecycle capture at the end
        // of the method.
        boolean adTypeDestroyDone = false;
        switch (mediationAdUnit.getMediationAdType()) {
            case "banner":
                // With caching, a load is recorded only as a load; the single banner path also
                // counts a placement view at load time and sets the view flags in both trackers.
                if (BannerCaching.getInstance().getBannerCachingOn()) {
                    if (banner != null) {
                        banner.onAdLoaded(maxAd, mediationAdUnit, mediationCallbacks);
                        AdsTracker.getInstance().updateBannerAdUnitsData(mediationAdUnit.getAdUnitName(), true, false, false, false);
                        AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "banner", true, false, false, false);
                    }
                } else {
                    if (singleBanner != null) {
                        singleBanner.onAdLoaded(maxAd, mediationAdUnit, mediationCallbacks);
                        AdsTracker.getInstance().incBannerPlacementViewsCount();
                        AdsTracker.getInstance().updateBannerAdUnitsData(mediationAdUnit.getAdUnitName(), true, false, true, false);
                        AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "banner", true, true, false, false);
                    }
                }
                break;
            case "rewarded_video":
                // The holder is updated first so the availability pushed to the callbacks already
                // includes this ad; the destroy check runs last. Rewarded and interstitial loads
                // trigger the same interstitial placement destroy pass.
                rewardedVideo.onAdLoaded(maxAd, mediationAdUnit, mediationCallbacks);
                AdCaching.getInstance().incRvAdTypeLoads(adRequest, adImpressionRevenue);
                AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), false, true, false, false, false);
                AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "rewarded_video", true, false, false, false);
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());

                if (AdCaching.getInstance().shouldTriggerDestroyLogicPostAdLoad("rewarded_video")) {
                    AdCaching.getInstance().checkAndDestroyAdsForItAdPlacement();
                    adTypeDestroyDone = true;
                }
                break;
            case "interstitial":
                interstitial.onAdLoaded(maxAd, mediationAdUnit, mediationCallbacks);
                AdCaching.getInstance().incItAdTypeLoads(adRequest, adImpressionRevenue);
                AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), false, true, false, false, false);
                AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "interstitial", true, false, false, false);
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());

                // Only interstitial loads update historic request data and the load-bucket request
                // counts, and only when the bridge has request info for the unit.
                if (adRequest != null) {
                    HistoricData.getInstance().updateAdRequestInfo(adRequest.aT, adRequest.loadBucket, adRequest.floor, true);
                    AdCaching.getInstance().updateItAdTypeRequestDataOnLoadBucket(adRequest.loadBucket);
                }

                if (AdCaching.getInstance().shouldTriggerDestroyLogicPostAdLoad("interstitial")) {
                    AdCaching.getInstance().checkAndDestroyAdsForItAdPlacement();
                    adTypeDestroyDone = true;
                }
                break;
            case "app_open":
                appOpen.onAdLoaded(maxAd, mediationAdUnit, mediationCallbacks);
                break;
            default:
                Logger.d("MireVikSDK", "Mediation: Max: onAdLoaded: no match found for mediationAdType: " + mediationAdUnit.getMediationAdType());
                break;
        }

        // Banner loads skip lifecycle capture; the raw per-impression revenue is passed there, not
        // the scaled value.
        if (!"banner".equals(mediationAdUnit.getMediationAdType())) {
            AdLifecycleDataCapturer.captureDataOnLoadSuccessResponse(mediationAdUnit, maxAd.getRevenue(), maxAd.getNetworkName(), maxAd.getCreativeId(), adTypeDestroyDone);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        // This callback supplies the id directly, so there is no MaxAd to null-check; an id
        // unknown to every holder ends the call.
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        Logger.d("MireVikSDK", "Mediation: Max: onAdLoadFailed: ad load failed for adUnit: " + mediationAdUnit.getAdUnitName() + " " + maxError.getMessage() + " " + mediationAdUnit.getAdUnitId());

        AdRequestInfo adRequest = mediationBridge.getRequestInfoForAdUnitName(mediationAdUnit.getAdUnitName());

        // Full-screen failures update counters and trackers before the holder is told, while
        // banners notify the holder first. Interstitial failures also record the request in
        // historic data as unsuccessful and refresh the load-bucket counts.
        switch (mediationAdUnit.getMediationAdType()) {
            case "banner":
                if (BannerCaching.getInstance().getBannerCachingOn()) {
                    if (banner != null) {
                        banner.onAdLoadFailed(mediationAdUnit, mediationCallbacks);
                        AdsTracker.getInstance().updateBannerAdUnitsData(mediationAdUnit.getAdUnitName(), false, true, false, false);
                    }
                } else {
                    if (singleBanner != null) {
                        singleBanner.onAdLoadFailed(mediationAdUnit, mediationCallbacks);
                        AdsTracker.getInstance().updateBannerAdUnitsData(mediationAdUnit.getAdUnitName(), false, true, false, false);
                    }
                }
                break;
            case "rewarded_video":
                AdCaching.getInstance().incRvAdTypeLoadFails(adRequest);
                AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), false, false, true, false, false);
                rewardedVideo.onAdLoadFailed(mediationAdUnit, mediationCallbacks);
                break;
            case "interstitial":
                if (adRequest != null) {
                    HistoricData.getInstance().updateAdRequestInfo(adRequest.aT, adRequest.loadBucket, adRequest.floor, false);
                    AdCaching.getInstance().updateItAdTypeRequestDataOnLoadBucket(adRequest.loadBucket);
                }

                AdCaching.getInstance().incItAdTypeLoadFails(adRequest);
                AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), false, false, true, false, false);
                interstitial.onAdLoadFailed(mediationAdUnit, mediationCallbacks);
                break;
            case "app_open":
                appOpen.onAdLoadFailed(mediationAdUnit, mediationCallbacks);
                break;
            default:
                Logger.d("MireVikSDK", "Mediation: Max: onAdLoadFailed: no match found for mediationAdType: " + mediationAdUnit.getMediationAdType());
                break;
        }

        if (!"banner".equals(mediationAdUnit.getMediationAdType())) {
            // Load failure capture gets the MAX error message and code; banners are skipped as on
            // success.
            AdLifecycleDataCapturer.captureDataOnLoadFailResponse(mediationAdUnit, maxError.getMessage(), maxError.getCode());
        }
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        String adUnitId = maxAd.getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        Logger.d("MireVikSDK", "Mediation: Max: onAdClicked: ad clicked for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId());

        Double.parseDouble(String.format(Locale.US, "%.6f", (maxAd.getRevenue() * 1000)));
        // Read before the switch so clicks on cross-placement ads are routed to the holder of the
        // placement they were shown in.
        CachingParams cachingParams = mediationBridge.getCachingParams();

        switch (mediationAdUnit.getMediationAdType()) {
            case "banner":
                if (BannerCaching.getInstance().getBannerCachingOn()) {
                    if (banner != null) {
                        banner.onAdClicked(mediationAdUnit, mediationCallbacks);
                    }
                } else {
                    if (singleBanner != null) {
                        singleBanner.onAdClicked(mediationAdUnit, mediationCallbacks);
                    }
                }
                break;
            case "rewarded_video":
                // A rewarded ad shown as an interstitial reports its click to the interstitial
                // holder, and the interstitial branch mirrors this; the force-close client is told
                // of clicks on both full-screen types but not on banners or app open ads.
                if (cachingParams.getIsRewardedVideoShownAsInterstitial(mediationAdUnit))
                    interstitial.onAdClicked(mediationAdUnit, mediationCallbacks);
                else
                    rewardedVideo.onAdClicked(mediationAdUnit, mediationCallbacks);
                ForceCloseAdsClient.INSTANCE.onAdClicked();
                break;
            case "interstitial":
                if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit))
                    rewardedVideo.onAdClicked(mediationAdUnit, mediationCallbacks);
                else
                    interstitial.onAdClicked(mediationAdUnit, mediationCallbacks);
                ForceCloseAdsClient.INSTANCE.onAdClicked();
                break;
            case "app_open":
                appOpen.onAdClicked(mediationAdUnit, mediationCallbacks);
                break;
            default:
                Logger.d("MireVikSDK", "Mediation: Max: onAdClicked: no match found for mediationAdType: " + mediationAdUnit.getMediationAdType());
                break;
        }

        // Click capture covers every resolved type, banners included, unlike load and display
        // capture.
        AdLifecycleDataCapturer.captureDataOnClick(mediationAdUnit);
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        String adUnitId = maxAd.getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        Logger.d("MireVikSDK", "Mediation: Max: onAdDisplayed: ad displayed for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId());

        double adImpressionRevenue = Double.parseDouble(String.format(Locale.US, "%.6f", (maxAd.getRevenue() * 1000)));
        AdRequestInfo adRequest = mediationBridge.getRequestInfoForAdUnitName(mediationAdUnit.getAdUnitName());
        CachingParams cachingParams = mediationBridge.getCachingParams();

        switch (mediationAdUnit.getMediationAdType()) {
            case "banner":
                break;
            case "rewarded_video":
                // Routing follows the cross-placement flag: the view counter for the placement
                // where the ad appeared is incremented, the per-unit tracker records that
                // placement, and the force-close client receives the ad type then the placement.
                // The total view counter with scaled revenue is incremented in either case.
                if (cachingParams.getIsRewardedVideoShownAsInterstitial(mediationAdUnit)) {
                    interstitial.onAdDisplayed(mediationAdUnit, mediationCallbacks);
                    AdCaching.getInstance().incRvAdTypeViewsInItAdPlacement();
                    AdsTracker.getInstance().updateFullScreenAdUnitsPlacementData(mediationAdUnit.getAdUnitName(), "interstitial");
                    ForceCloseAdsClient.INSTANCE.onAdViewed("rewarded_video", "interstitial", maxAd.getNetworkName(), mediationAdUnit.getAdId());
                } else {
                    rewardedVideo.onAdDisplayed(mediationAdUnit, mediationCallbacks);
                    AdCaching.getInstance().incRvAdTypeViewsInRvAdPlacement();
                    AdsTracker.getInstance().updateFullScreenAdUnitsPlacementData(mediationAdUnit.getAdUnitName(), "rewarded_video");
                    ForceCloseAdsClient.INSTANCE.onAdViewed("rewarded_video", "rewarded_video", maxAd.getNetworkName(), mediationAdUnit.getAdId());
                }
                AdCaching.getInstance().incRvAdTypeViewsTotal(adRequest, adImpressionRevenue);
                AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), false, false, false, true, false);
                AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "rewarded_video", false, true, false, false);
                break;
            case "interstitial":
                // Interstitial mirror of the rewarded branch, counting a view in the rewarded
                // placement when the interstitial was shown there.
                if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit)) {
                    rewardedVideo.onAdDisplayed(mediationAdUnit, mediationCallbacks);
                    AdCaching.getInstance().incItAdTypeViewsInRvAdPlacement();
                    AdsTracker.getInstance().updateFullScreenAdUnitsPlacementData(mediationAdUnit.getAdUnitName(), "rewarded_video");
                    ForceCloseAdsClient.INSTANCE.onAdViewed("interstitial", "rewarded_video", maxAd.getNetworkName(), mediationAdUnit.getAdId());
                } else {
                    interstitial.onAdDisplayed(mediationAdUnit, mediationCallbacks);
                    AdCaching.getInstance().incItAdTypeViewsInItAdPlacement();
                    AdsTracker.getInstance().updateFullScreenAdUnitsPlacementData(mediationAdUnit.getAdUnitName(), "interstitial");
                    ForceCloseAdsClient.INSTANCE.onAdViewed("interstitial", "interstitial", maxAd.getNetworkName(), mediationAdUnit.getAdId());
                }
                AdCaching.getInstance().incItAdTypeViewsTotal(adRequest, adImpressionRevenue);
                AdsTracker.getInstance().updateFullScreenAdUnitsData(mediationAdUnit.getAdUnitName(), false, false, false, true, false);
                AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "interstitial", false, true, false, false);
                break;
            case "app_open":
                // App open displays only reach the holder; no caching counters or trackers change.
                appOpen.onAdDisplayed(mediationAdUnit, mediationCallbacks);
                break;
            default:
                Logger.d("MireVikSDK", "Mediation: Max: onAdDisplayed: no match found for mediationAdType: " + mediationAdUnit.getMediationAdType());
                break;
        }

        if (!"banner".equals(mediationAdUnit.getMediationAdType())) {
            AdLifecycleDataCapturer.captureDataOnViewSuccess(mediationAdUnit);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        String adUnitId = maxAd.getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        Logger.d("MireVikSDK", "Mediation: Max: onAdDisplayFailed: ad display failed for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId());

        CachingParams cachingParams = mediationBridge.getCachingParams();

        switch (mediationAdUnit.getMediationAdType()) {
            case "banner":
                break;
            case "rewarded_video":
                // After notifying the holder for the placement where the ad was shown and marking
                // the network display failure, the params are reset and the same unit reloads with
                // the ad_view_fail reason, so a failed show leaves the unit loading again.
                if (cachingParams.getIsRewardedVideoShownAsInterstitial(mediationAdUnit))
                    interstitial.onAdDisplayFailed(mediationAdUnit, mediationCallbacks);
                else
                    rewardedVideo.onAdDisplayFailed(mediationAdUnit, mediationCallbacks);
                AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "rewarded_video", false, false, true, false);
                mediationBridge.resetCachingParams();
                rewardedVideo.loadRewardedAd(mediationAdUnit.getAdUnitId(), "ad_view_fail");
                break;
            case "interstitial":
                if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit))
                    rewardedVideo.onAdDisplayFailed(mediationAdUnit, mediationCallbacks);
                else
                    interstitial.onAdDisplayFailed(mediationAdUnit, mediationCallbacks);
                AdsTracker.getInstance().updateNetworksData(mediationAdUnit.getNetworkName(), "interstitial", false, false, true, false);
                mediationBridge.resetCachingParams();
                // Interstitial failures reload through the interstitial holder whichever holder
                // was notified above.
                interstitial.loadInterstitialAd(mediationAdUnit.getAdUnitId(), "ad_view_fail");
                break;
            case "app_open":
                appOpen.onAdDisplayFailed(mediationAdUnit, mediationCallbacks);
                mediationBridge.resetCachingParams();
                // App open failures reset the params and reload the unit without a reason string.
                appOpen.loadAppOpenAd(mediationAdUnit.getAdUnitId());
                break;
            default:
                Logger.d("MireVikSDK", "Mediation: Max: onAdDisplayFailed: no match found for mediationAdType: " + mediationAdUnit.getMediationAdType());
                break;
        }

        // View failure capture runs for every resolved type, banners included.
        AdLifecycleDataCapturer.captureDataOnViewFail(mediationAdUnit);
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        String adUnitId = maxAd.getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        Logger.d("MireVikSDK", "Mediation: Max: onAdHidden: ad closed for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId());

        Double.parseDouble(String.format(Locale.US, "%.6f", (maxAd.getRevenue() * 1000)));
        CachingParams cachingParams = mediationBridge.getCachingParams();

        switch (mediationAdUnit.getMediationAdType()) {
            case "banner":
                break;
            case "rewarded_video":
                // A rewarded ad closed from the interstitial placement is closed through the
                // interstitial holder and may trigger the post-close destroy pass; a normal close
                // goes to the rewarded holder, with the reward left to onUserRewarded.
                if (cachingParams.getIsRewardedVideoShownAsInterstitial(mediationAdUnit)) {
                    interstitial.onAdHidden(mediationAdUnit, mediationCallbacks);
                    if (AdCaching.getInstance().shouldTriggerDestroyLogicPostAdClose()) {
                        AdCaching.getInstance().checkAndDestroyAdsForItAdPlacement();
                    }
                } else {
                    rewardedVideo.onAdHidden(mediationAdUnit, mediationCallbacks);
                }
                // The steps after routing run in order: publish availability, notify the
                // force-close client, capture close data, reset the caching params, then request a
                // reload with the ad_close reason. The reset comes after the routing decisions
                // above, which read the flags it clears.
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());
                ForceCloseAdsClient.INSTANCE.onAdHidden();
                AdLifecycleDataCapturer.captureDataOnClose(mediationAdUnit);
                mediationBridge.resetCachingParams();
                rewardedVideo.loadRewardedAd(mediationAdUnit.getAdUnitId(), "ad_close");
                break;
            case "interstitial":
                if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit)) {
                    // An interstitial shown as a rewarded ad grants the reward on close, calling
                    // the rewarded holder's reward step before its close step; the interstitial
                    // listener interface has no reward callback of its own.
                    rewardedVideo.onUserRewarded(mediationAdUnit, mediationCallbacks);
                    rewardedVideo.onAdHidden(mediationAdUnit, mediationCallbacks);
                } else {
                    interstitial.onAdHidden(mediationAdUnit, mediationCallbacks);
                    if (AdCaching.getInstance().shouldTriggerDestroyLogicPostAdClose()) {
                        AdCaching.getInstance().checkAndDestroyAdsForItAdPlacement();
                    }
                }
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());
                ForceCloseAdsClient.INSTANCE.onAdHidden();
                AdLifecycleDataCapturer.captureDataOnClose(mediationAdUnit);
                mediationBridge.resetCachingParams();
                interstitial.loadInterstitialAd(mediationAdUnit.getAdUnitId(), "ad_close");
                break;
            case "app_open":
                // App open closes reset the params and reload the unit without a reason string,
                // with no availability push or lifecycle capture.
                appOpen.onAdHidden(mediationAdUnit, mediationCallbacks);
                mediationBridge.resetCachingParams();
                appOpen.loadAppOpenAd(mediationAdUnit.getAdUnitId());
                break;
            default:
                Logger.d("MireVikSDK", "Mediation: Max: onAdHidden: no match found for mediationAdType: " + mediationAdUnit.getMediationAdType());
                return;
        }
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd maxAd) {
        String adUnitId = maxAd.getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        // Creative id reports are forwarded to lifecycle capture for any resolved unit, banners
        // included.
        AdLifecycleDataCapturer.captureDataOnCreativeIdGeneration(mediationAdUnit, creativeId);
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {

    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {

    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        String adUnitId = maxAd.getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        Logger.d("MireVikSDK", "Mediation: Max: onUserRewarded: ad rewarded for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId());

        CachingParams cachingParams = mediationBridge.getCachingParams();

        // Rewards are skipped when the rewarded ad was shown in the interstitial placement, so an
        // ad filling an interstitial slot grants no reward.
        if (!cachingParams.getIsRewardedVideoShownAsInterstitial(mediationAdUnit))
            rewardedVideo.onUserRewarded(mediationAdUnit, mediationCallbacks);
    }

    @Override
    public void onAdRevenuePaid(MaxAd maxAd) {
        String adUnitId = maxAd.getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        // Starts from the unit's own type and overrides it from the cross-placement flags: an
        // interstitial shown as rewarded is booked as rewarded_video, and a rewarded ad shown as
        // interstitial as interstitial.
        String finalAdPlacement = mediationAdUnit.getMediationAdType();
        CachingParams cachingParams = mediationBridge.getCachingParams();
        if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit))
            finalAdPlacement = "rewarded_video";
        else if (cachingParams.getIsRewardedVideoShownAsInterstitial(mediationAdUnit))
            finalAdPlacement = "interstitial";
        Logger.d("MireVikSDK", "Mediation: Max: onAdRevenuePaid: final ad placement: " + finalAdPlacement + " " + mediationAdUnit.getMediationAdType());

        // Lifecycle capture gets the raw revenue, and a missing creative id is replaced by an
        // empty string.
        AdLifecycleDataCapturer.captureDataOnAdRevPaid(mediationAdUnit, maxAd.getRevenue(), maxAd.getNetworkName(), maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "");

        // Copied into a new local because finalAdPlacement is reassigned above and a lambda may
        // only capture effectively final variables.
        String revenuePlacement = finalAdPlacement;
        // The revenue event is sent through the bridge's forwarding helper with the network label
        // appLovin, currency USD, the raw revenue, the string from getAdInfo and the SDK version.
        MediationBridge.forwardUnityEvent(() -> mediationCallbacks.onAdRevenueReceived(revenuePlacement, "appLovin", maxAd.getNetworkName(), maxAd.getFormat().getLabel(),
                maxAd.getAdUnitId(), maxAd.getRevenue(), "USD", getAdInfo(maxAd), AppLovinSdk.VERSION));

        // Adjust receives the raw revenue, while the placement-level event uses the final
        // placement, so cross-placement shows are attributed to where they appeared.
        AdjustBridge.getInstance().trackAdRevenue("applovin_max_sdk", maxAd.getRevenue(), maxAd.getNetworkName(), maxAd.getAdUnitId(), maxAd.getPlacement());
        mediationBridge.fireAdPlacementAdjustEvent(finalAdPlacement, maxAd.getRevenue());

        // Same scaling as onAdLoaded: 0.0025 becomes 2.5, kept as the parsed double for historic
        // data and as the string 2.500000 for the tracker.
        double adImpressionRevenue = Double.parseDouble(String.format(Locale.US, "%.6f", (maxAd.getRevenue() * 1000)));
        String adImpressionRevenueString = String.format(Locale.US, "%.6f", (maxAd.getRevenue() * 1000));

        if (finalAdPlacement.equals("interstitial") || finalAdPlacement.equals("rewarded_video")) {
            TrackerShared trackerShared = new TrackerShared();
            trackerShared.parent = "feature";
            trackerShared.s1 = "admon_ilrd";
            trackerShared.s2 = finalAdPlacement;
            trackerShared.s3 = mediationAdUnit.getMediationAdType() + "@" + adImpressionRevenueString + "@" + mediationAdUnit.getAdUnitName() + "@" + maxAd.getNetworkName() + "@" + mediationAdUnit.getAdUnitId();
            trackerShared.s4 = getAdTypeAdCpmsToTrack("interstitial");
            trackerShared.s5 = getAdTypeAdCpmsToTrack("rewarded_video");
            trackerShared.s6 = Double.toString(mediationAdUnit.getShowMultiplier());
            // The remaining fields are filled inside the force-close client's callback, and the
            // row is queued only there, so nothing is queued for this impression until that
            // callback runs. s8 is 1 when rewarded ads may fill the interstitial placement,
            // otherwise 0.
            ForceCloseAdsClient.INSTANCE.getForceCloseIlrdTrackingData(mediationAdUnit.getMediationAdType(), finalAdPlacement, maxAd.getNetworkName(), (forceCloseIlrdTrackingData) -> {
                trackerShared.s7 = forceCloseIlrdTrackingData.getCanForceClose() + "@" + forceCloseIlrdTrackingData.getForceCloseTime();
                trackerShared.s8 = AdCaching.getInstance().getAdCachingIsRvAdTypeOnForItPlacement() ? "1" : "0";
                trackerShared.s9 = mediationAdUnit.getAdId();
                TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
                return Unit.INSTANCE;
            });
        }

        // Historic impression data gets both the ad type and the final placement, so an ad shown
        // across placements is recorded under both.
        HistoricData.getInstance().updateAdImpressionInfo(mediationAdUnit.getMediationAdType(), finalAdPlacement, adImpressionRevenue, mediationAdUnit.getShowMultiplier(), maxAd.getRevenue());

        Logger.d("MireVikSDK", "Mediation: Max: onAdRevenuePaid: ad paid for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId() + " " + maxAd.getRevenue() + " " + maxAd.getNetworkName() + " " + maxAd.getPlacement());

        // After the shared bookkeeping, only banners need a per-holder step, passing the scaled
        // revenue to whichever banner holder the caching flag selects.
        switch (mediationAdUnit.getMediationAdType()) {
            case "banner":
                if (BannerCaching.getInstance().getBannerCachingOn()) {
                    if (banner != null) {
                        banner.onAdRevenueReceived(maxAd, mediationAdUnit, adImpressionRevenue);
                    }
                } else {
                    if (singleBanner != null) {
                        singleBanner.onAdRevenueReceived(maxAd, mediationAdUnit, adImpressionRevenue);
                    }
                }
                break;
            case "rewarded_video":
                break;
            case "interstitial":
                break;
            case "app_open":
                break;
            default:
                Logger.d("MireVikSDK", "Mediation: Max: onAdHidden: no match found for mediationAdType: " + mediationAdUnit.getMediationAdType());
                return;
        }
    }

    /**
     * Get Ad unit details.
     */
    private String getAdInfo(MaxAd ad) {
        // Needs the bridge's current activity to reach the SDK configuration; without one it
        // returns an empty string and leaves the stored country codes unchanged.
        Activity currentActivity = Mediation.getInstance().getMediationBridgeInstance().getActivity();

        if (currentActivity == null)
            return "";

        // Each revenue event refreshes the country code in both user stores from the SDK
        // configuration before the info string is built.
        User.getInstance().userData.countryCode = AppLovinSdk.getInstance(currentActivity).getConfiguration().getCountryCode();
        com.mirevik.common.supplemental.user.User.INSTANCE.setCountryCode(AppLovinSdk.getInstance(currentActivity).getConfiguration().getCountryCode());

        // Colon-joined in fixed order: country code, network, unit id, format label, placement,
        // creative id; any null field is written as the text null by string concatenation.
        return AppLovinSdk.getInstance(currentActivity).getConfiguration().getCountryCode() + ":" +
                ad.getNetworkName() + ":" +
                ad.getAdUnitId() + ":" +
                ad.getFormat().getLabel() + ":" +
                ad.getPlacement() + ":" +
                ad.getCreativeId();
    }
}
