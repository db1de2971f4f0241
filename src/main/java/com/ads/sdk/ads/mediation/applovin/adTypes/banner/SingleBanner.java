/*
 * Manages an AppLovin MAX banner for one mediation ad unit inside an Activity, keeping the unit's
 * state and its banner view in maps keyed by ad unit id. The expected order is to construct it
 * with the unit, call init to create and start loading the view, then call showBannerAd or
 * hideBannerAd. onAdLoaded and onAdLoadFailed update the unit's loaded, in-progress, retry and
 * revenue fields, which loadBannerAd and showBannerAd check before acting. After a successful load
 * the banner is shown only when the bridge's getShouldShowBannerAd flag is set. Visibility and
 * auto-refresh changes are posted to the UI thread.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.AdLifecycleDataCapturer;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.ads.model.trackings.AdsTracker;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.Map;

public class SingleBanner {

    private final Activity activity;
    private final MediationBridge mediationBridge;
    /**
     * Id of the most recently created banner view; the empty string means no view exists yet, so
     * show and hide return early.
     */
    private String activeAdUnitId;
    private final Map<String, MediationAdUnit> adUnitIdToAdUnit;
    private final Map<String, String> nameToAdUnitId;
    /**
     * Holds at most one view per id, which init relies on to avoid creating duplicates.
     */
    private final Map<String, MaxAdView> adUnitIdToMaxAdView;

    /**
     * A null unit leaves every map empty, so init creates nothing and show and hide do nothing.
     */
    public SingleBanner(Activity activity, MediationBridge mediationBridge, MediationAdUnit mediationAdUnit) {
        adUnitIdToAdUnit = new HashMap<>();
        adUnitIdToMaxAdView = new HashMap<>();
        nameToAdUnitId = new HashMap<>();
        activeAdUnitId = "";
        this.activity = activity;
        this.mediationBridge = mediationBridge;
        if (mediationAdUnit != null) {
            adUnitIdToAdUnit.putIfAbsent(mediationAdUnit.getAdUnitId(), mediationAdUnit);
            nameToAdUnitId.putIfAbsent(mediationAdUnit.getAdUnitName(), mediationAdUnit.getAdUnitId());
        }
    }

    /**
     * Ids that already have a view are skipped, so calling init again does not attach a second
     * banner. The view must be created before loadBannerAd, because loadBannerAd returns without
     * loading when no view is found.
     */
    public void init(ApplovinMediation applovinMediation) {
        for (Map.Entry<String, MediationAdUnit> entry : adUnitIdToAdUnit.entrySet()) {
            var adUnitId = entry.getKey();
            if (getMaxAdViewForAdUnitId(adUnitId) == null) {
                AdsTracker.getInstance().addToAdUnitsInitialised(entry.getValue().getAdUnitName());
                createBannerAdView(applovinMediation, adUnitId);
                loadBannerAd(adUnitId);
            }
        }
    }

    private void createBannerAdView(ApplovinMediation applovinMediation, String adUnitId) {
        var adView = new MaxAdView(adUnitId, this.activity);
        ApplovinMediation.wireListeners(adView, applovinMediation);
        // The adaptive height is in dp and is converted to pixels; for example, 50 dp on a
        // density-2 screen gives 100 px.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int pixelHeight = AppLovinSdkUtils.dpToPx(activity, height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixelHeight);
        params.gravity = Gravity.BOTTOM;
        adView.setLayoutParams(params);
        adView.setExtraParameter("adaptive_banner", "true");
        adView.setLocalExtraParameter("adaptive_banner_width", 400);
        adView.setBackgroundColor(Color.TRANSPARENT);
        // The banner starts hidden with auto-refresh stopped, so nothing appears until
        // showBannerAd makes it visible.
        this.activity.runOnUiThread(() -> {
            adView.setVisibility(View.GONE);
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        });
        ((ViewGroup) this.activity.findViewById(android.R.id.content)).addView(adView);
        // The last view created becomes the one that show and hide act on.
        this.activeAdUnitId = adUnitId;
        updateAdUnitIdToMaxAdViewMap(adUnitId, adView);
    }

    private String getAdUnitIdForAdUnitName(String adUnitName) {
        return nameToAdUnitId.containsKey(adUnitName) ? nameToAdUnitId.get(adUnitName) : null;
    }

    /**
     * Returns null when the name is unknown or maps to an empty id.
     */
    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        var adUnitId = getAdUnitIdForAdUnitName(adUnitName);
        if (adUnitId == null || adUnitId.equals("")) return null;
        return adUnitIdToAdUnit.get(adUnitId);
    }

    public MediationAdUnit getAdUnitForAdUnitId(String adUnitId) {
        return adUnitIdToAdUnit.containsKey(adUnitId) ? adUnitIdToAdUnit.get(adUnitId) : null;
    }

    /**
     * Only replaces an existing entry; unknown ids are ignored rather than added.
     */
    private void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit adUnit) {
        if (!adUnitIdToAdUnit.containsKey(adUnitId)) return;
        adUnitIdToAdUnit.put(adUnitId, adUnit);
    }

    private MaxAdView getMaxAdViewForAdUnitId(String adUnitId) {
        return adUnitIdToMaxAdView.containsKey(adUnitId) ? adUnitIdToMaxAdView.get(adUnitId) : null;
    }

    private void updateAdUnitIdToMaxAdViewMap(String adUnitId, MaxAdView maxAdView) {
        adUnitIdToMaxAdView.put(adUnitId, maxAdView);
    }

    /**
     * Nothing happens when the unit is unknown, already loaded, already loading, or has no view.
     */
    private void loadBannerAd(String adUnitId) {
        var adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) return;

        if (adUnit.isAdLoaded()) {
            Logger.d("MireVikSDK", "Mediation: Single Banner: Max: loadBannerAd: ad is loaded for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        if (adUnit.isAdLoadInProgress()) {
            Logger.d("MireVikSDK", "Mediation: Single Banner: Max: loadBannerAd: ad load is in progress for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        var adView = getMaxAdViewForAdUnitId(adUnitId);
        if (adView == null) return;

        // The unit is marked in progress before loadAd, so show calls during the load return early
        // instead of starting a second load.
        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(true);
        adUnit.setRevenue(0.0);
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        // The load request is captured here only on the first attempt; after a failure,
        // onAdLoadFailed captures the request with the raised retry count.
        if (adUnit.getRetryAttempt() == 0)
            AdLifecycleDataCapturer.captureDataOnLoadRequest(adUnit, adUnit.getRetryAttempt(), -1.0, -1.0, false, 0.0, 0.0, 0);

        adView.setPlacement(adUnit.getAdUnitName());
        adView.loadAd();

        // loadAd can make the view visible, so when the banner should not be shown it is hidden
        // again and its refresh is stopped.
        if (!this.mediationBridge.getShouldShowBannerAd())
            this.activity.runOnUiThread(() -> {
                adView.setVisibility(View.GONE);
                adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
                adView.stopAutoRefresh();
            });

        Logger.d("MireVikSDK", "Mediation: Single Banner: Max: loadBannerAd: load call done for: " + adUnit.getAdUnitId());
    }

    /**
     * Acts only on the active id. If the ad is neither loaded nor loading, a load starts and the
     * method returns; onAdLoaded calls it again once the load succeeds, provided the bridge flag
     * is set.
     */
    public void showBannerAd() {
        if (this.activeAdUnitId.equals("")) return;
        var adUnit = getAdUnitForAdUnitId(this.activeAdUnitId);
        if (adUnit == null) return;

        if (adUnit.isAdLoadInProgress()) {
            Logger.d("MireVikSDK", "Mediation: Single Banner: Max: showBannerAd: ad load is in progress for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        if (!adUnit.isAdLoaded()) {
            Logger.d("MireVikSDK", "Mediation: Single Banner: Max: showBannerAd: ad is not loaded for adUnitId: " + adUnit.getAdUnitId());
            loadBannerAd(adUnit.getAdUnitId());
            return;
        }

        var adView = getMaxAdViewForAdUnitId(adUnit.getAdUnitId());
        if (adView == null) {
            Logger.d("MireVikSDK", "Mediation: Single Banner: Max: showBannerAd: invalid max object for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        this.activity.runOnUiThread(() -> {
            adView.setVisibility(View.VISIBLE);
            adView.startAutoRefresh();
        });
        Logger.d("MireVikSDK", "Mediation: Single Banner: Max: showBannerAd: show call done for: " + adUnit.getAdUnitId());
    }

    /**
     * Hides the view and stops auto-refresh, but the unit's loaded state is kept, so a later
     * showBannerAd can display the banner without reloading it.
     */
    public void hideBannerAd() {
        if (this.activeAdUnitId.equals("")) return;
        var adUnit = getAdUnitForAdUnitId(this.activeAdUnitId);
        if (adUnit == null) return;

        var adView = getMaxAdViewForAdUnitId(adUnit.getAdUnitId());
        if (adView == null) return;

        this.activity.runOnUiThread(() -> {
            adView.setVisibility(View.GONE);
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        });
        Logger.d("MireVikSDK", "Mediation: Single Banner: Max: hideBannerAd: hide call done for: " + adUnit.getAdUnitId());
    }

    /**
     * The retry count is reset to 0 before the next load request is captured, so that request
     * records 0. Because the banner can be displayed as soon as it loads, the view request and
     * view success are captured together with the load success.
     */
    public void onAdLoaded(MaxAd ad, MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onBannerAdLoaded);
        adUnit.setAdLoaded(true);
        adUnit.setAdLoadInProgress(false);
        adUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        adUnit.setRetryAttempt(0);
        adUnit.setRevenue(ad.getRevenue());
        adUnit.setNetworkName(ad.getNetworkName());

        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
        AdLifecycleDataCapturer.captureDataOnLoadSuccessResponse(adUnit, ad.getRevenue(), ad.getNetworkName(), ad.getCreativeId(), false);
        AdLifecycleDataCapturer.captureDataOnViewRequest(adUnit, 1.0, "banner");
        AdLifecycleDataCapturer.captureDataOnViewSuccess(adUnit);

        // Records a load request for the next auto-refresh of the same view.
        AdLifecycleDataCapturer.captureDataOnLoadRequest(adUnit, adUnit.getRetryAttempt(), -1.0, -1.0, false, 0.0, 0.0, 0);

        // A successful load makes the banner visible only when the bridge still wants it shown.
        if (this.mediationBridge.getShouldShowBannerAd()) showBannerAd();
    }

    /**
     * Clears the loaded and in-progress flags and raises the retry count; for example, the first
     * failure records a load request with retry 1. Because loadBannerAd checks only the
     * in-progress flag, a later show call can start the load again.
     */
    public void onAdLoadFailed(MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(false);
        adUnit.incRetryAttempt();
        adUnit.setRevenue(0.0);

        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        AdLifecycleDataCapturer.captureDataOnLoadFailResponse(adUnit, "", 0);
        AdLifecycleDataCapturer.captureDataOnLoadRequest(adUnit, adUnit.getRetryAttempt(), -1.0, -1.0, false, 0.0, 0.0, 0);
    }

    public void onAdClicked(MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        // The click is passed straight to the callback, not through
        // MediationBridge.forwardUnityEvent as the load event is.
        mediationCallbacks.onBannerAdClicked();
    }

    public void onAdRevenueReceived(MaxAd ad, MediationAdUnit adUnit, double revenue) {}
}
