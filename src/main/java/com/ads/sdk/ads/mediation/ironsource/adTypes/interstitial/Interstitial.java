package com.ads.sdk.ads.mediation.ironsource.adTypes.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.ironsource.IronSourceMediation;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

import java.util.concurrent.TimeUnit;

/**
 * The ironSource interstitial: one ad unit, loaded and shown through the IronSource interstitial
 * API. ironSource events go to IronSourceMediation under the ad type "interstitial", which routes
 * them back here to update the unit and call the game.
 */
public class Interstitial {
    private static final String AD_TYPE = "interstitial";

    private final IronSourceMediation ironSourceMediation;
    private final MediationAdUnit adUnit;

    private final LevelPlayInterstitialListener listener = new LevelPlayInterstitialListener() {
        @Override
        public void onAdReady(AdInfo adInfo) {
            ironSourceMediation.onAdLoaded(adInfo, AD_TYPE);
        }

        @Override
        public void onAdLoadFailed(IronSourceError error) {
            ironSourceMediation.onAdLoadFailed(error, AD_TYPE);
        }

        @Override
        public void onAdOpened(AdInfo adInfo) {
            ironSourceMediation.onAdDisplayed(adInfo, AD_TYPE);
        }

        @Override
        public void onAdShowSucceeded(AdInfo adInfo) {
            // onAdOpened is the impression; nothing more to report.
        }

        @Override
        public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
            ironSourceMediation.onAdDisplayFailed(adInfo, error, AD_TYPE);
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {
            ironSourceMediation.onAdClicked(adInfo, AD_TYPE);
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            ironSourceMediation.onAdHidden(adInfo, AD_TYPE);
        }
    };

    public Interstitial(IronSourceMediation ironSourceMediation, MediationAdUnit adUnit) {
        this.ironSourceMediation = ironSourceMediation;
        this.adUnit = adUnit;
    }

    public void init() {
        // The listener is set before the first load so the load callbacks reach the mediation.
        IronSource.setLevelPlayInterstitialListener(listener);
        loadInterstitialAd(adUnit.getAdUnitId());
    }

    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        return adUnit.getAdUnitName().equals(adUnitName) ? adUnit : null;
    }

    public MediationAdUnit getAdUnitForAdUnitId(String adUnitId) {
        return adUnit.getAdUnitId().equals(adUnitId) ? adUnit : null;
    }

    /**
     * Does nothing for an unknown id, a unit that is already loaded or a load in progress.
     */
    public void loadInterstitialAd(String adUnitId) {
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            return;
        }

        if (adUnit.isAdLoaded()) {
            Logger.d("MireVikSDK", "Mediation: Interstitial: IS: loadInterstitialAd: ad is loaded for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        if (adUnit.isAdLoadInProgress()) {
            Logger.d("MireVikSDK", "Mediation: Interstitial: IS: loadInterstitialAd: ad load is in progress for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        adUnit.setShowMultiplier(1.0);
        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(true);
        adUnit.setRevenue(0.0);

        IronSource.loadInterstitial();
        Logger.d("MireVikSDK", "Mediation: Interstitial: IS: loadInterstitialAd: load call done for: " + adUnit.getAdUnitId() + " " + adUnit.getAdUnitName());
    }

    /**
     * Returns false if the name is unknown or no ad is ready. Otherwise it shows the ad and returns
     * true; true means the show call was made, not that the ad was displayed.
     */
    public boolean showAnyInterstitialAd(String adUnitName) {
        MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) {
            return false;
        }

        if (!isAnyInterstitialAdAvailable(adUnit.getAdUnitName())) {
            return false;
        }

        // Local state is cleared before showing, so the reload after the close passes the loaded
        // and in-progress checks.
        adUnit.setShowMultiplier(1.0);
        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(false);
        adUnit.setRetryAttempt(0);
        adUnit.setRevenue(0.0);

        IronSource.showInterstitial();
        Logger.d("MireVikSDK", "Mediation: Interstitial: IS: showAnyInterstitialAd: show call done for: " + adUnit.getAdUnitId() + " " + adUnit.getAdUnitName());
        return true;
    }

    public boolean isAnyInterstitialAdAvailable(String adUnitName) {
        if (getAdUnitForAdUnitName(adUnitName) == null) {
            return false;
        }

        // Readiness comes from the SDK, not from the unit's isAdLoaded flag.
        return IronSource.isInterstitialReady();
    }

    /**
     * Clears the retry count so the next failure's backoff starts again from the first step.
     */
    public void onAdLoaded(AdInfo adInfo, MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        adUnit.setAdLoaded(true);
        adUnit.setAdLoadInProgress(false);
        adUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        adUnit.setRetryAttempt(0);
        Double revenue = adInfo.getRevenue();
        adUnit.setRevenue(revenue != null ? revenue : 0.0);
        adUnit.setNetworkName(adInfo.getAdNetwork());
    }

    public void onAdLoadFailed(MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
        adUnit.setAdLoaded(false);
        // Load-in-progress must be cleared before the reload, or loadInterstitialAd would return
        // early.
        adUnit.setAdLoadInProgress(false);
        adUnit.incRetryAttempt();
        adUnit.setRevenue(0.0);

        // Exponential backoff, capped at 2^6 seconds
        long delayInMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        new Handler(Looper.getMainLooper()).postDelayed(() -> loadInterstitialAd(adUnit.getAdUnitId()), delayInMillis);
    }

    public void onAdClicked(MediationAdUnit adUnit, MediationCallbacks mediationCallbacks) {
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
