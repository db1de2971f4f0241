package com.ads.sdk.ads.mediation.ironsource.adTypes.video;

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
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import java.util.concurrent.TimeUnit;

/**
 * The ironSource rewarded video: one ad unit, loaded manually and shown through the IronSource
 * rewarded video API. ironSource events go to IronSourceMediation under the ad type
 * "rewarded_video", which routes them back here; the reward event comes here directly.
 * IronSourceMediation reloads only the interstitial, so this class requests the next rewarded ad
 * itself after a close or a display failure.
 */
public class RewardedVideo {
    private static final String AD_TYPE = "rewarded_video";

    private final IronSourceMediation ironSourceMediation;
    private final MediationAdUnit adUnit;

    /**
     * Shared by every show, so only one rewarded show at a time is tracked.
     */
    private long videoStartTime;
    private boolean userRewarded;

    private final LevelPlayRewardedVideoManualListener listener = new LevelPlayRewardedVideoManualListener() {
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
        public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
            ironSourceMediation.onAdDisplayFailed(adInfo, error, AD_TYPE);
        }

        @Override
        public void onAdClicked(Placement placement, AdInfo adInfo) {
            ironSourceMediation.onAdClicked(adInfo, AD_TYPE);
        }

        @Override
        public void onAdRewarded(Placement placement, AdInfo adInfo) {
            onUserRewarded(adInfo);
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            ironSourceMediation.onAdHidden(adInfo, AD_TYPE);
        }
    };

    public RewardedVideo(IronSourceMediation ironSourceMediation, MediationAdUnit adUnit) {
        this.ironSourceMediation = ironSourceMediation;
        this.adUnit = adUnit;
    }

    public void init() {
        // The listener is set before the first load so the load callbacks reach the mediation.
        IronSource.setLevelPlayRewardedVideoManualListener(listener);
        loadRewardedAd(adUnit.getAdUnitId());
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
    private void loadRewardedAd(String adUnitId) {
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        if (mediationAdUnit.isAdLoaded()) {
            Logger.d("MireVikSDK", "Mediation: Rewarded Video: IS: loadRewardedAd: ad is loaded for adUnitId: " + mediationAdUnit.getAdUnitId());
            return;
        }

        if (mediationAdUnit.isAdLoadInProgress()) {
            Logger.d("MireVikSDK", "Mediation: Rewarded Video: IS: loadRewardedAd: ad load is in progress for adUnitId: " + mediationAdUnit.getAdUnitId());
            return;
        }

        mediationAdUnit.setShowMultiplier(1.0);
        mediationAdUnit.setAdLoaded(false);
        mediationAdUnit.setAdLoadInProgress(true);
        mediationAdUnit.setRevenue(0.0);

        IronSource.loadRewardedVideo();
        Logger.d("MireVikSDK", "Mediation: Rewarded Video: IS: loadRewardedAd: load call done for: " + mediationAdUnit.getAdUnitId() + " " + mediationAdUnit.getAdUnitName());
    }

    /**
     * Returns false if the name is unknown or no ad is ready. Otherwise it shows the ad and returns
     * true; true means the show call was made, not that the ad was displayed.
     */
    public boolean showAnyRewardedAd(String adUnitName) {
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
        if (mediationAdUnit == null) {
            return false;
        }

        if (!isAnyRewardedAdAvailable(mediationAdUnit.getAdUnitName())) {
            return false;
        }

        mediationAdUnit.setShowMultiplier(1.0);
        mediationAdUnit.setAdLoaded(false);
        mediationAdUnit.setAdLoadInProgress(false);
        mediationAdUnit.setRetryAttempt(0);
        mediationAdUnit.setRevenue(0.0);

        IronSource.showRewardedVideo();
        Logger.d("MireVikSDK", "Mediation: Rewarded Video: IS: showAnyRewardedAd: show call done for: " + mediationAdUnit.getAdUnitId() + " " + mediationAdUnit.getAdUnitName());
        return true;
    }

    public boolean isAnyRewardedAdAvailable(String adUnitName) {
        if (getAdUnitForAdUnitName(adUnitName) == null) {
            return false;
        }

        // Readiness comes from the SDK, not from the unit's isAdLoaded flag.
        return IronSource.isRewardedVideoAvailable();
    }

    public void onAdLoaded(AdInfo adInfo, MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        mediationAdUnit.setAdLoaded(true);
        mediationAdUnit.setAdLoadInProgress(false);
        mediationAdUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        mediationAdUnit.setRetryAttempt(0);
        Double revenue = adInfo.getRevenue();
        mediationAdUnit.setRevenue(revenue != null ? revenue : 0.0);
        mediationAdUnit.setNetworkName(adInfo.getAdNetwork());
    }

    public void onAdLoadFailed(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        mediationAdUnit.setAdLoaded(false);
        mediationAdUnit.setAdLoadInProgress(false);
        mediationAdUnit.incRetryAttempt();
        mediationAdUnit.setRevenue(0.0);

        // Exponential backoff, capped at 2^6 seconds
        final long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mediationAdUnit.getRetryAttempt())));
        new Handler(Looper.getMainLooper()).postDelayed(() -> loadRewardedAd(mediationAdUnit.getAdUnitId()), delayMillis);
    }

    public void onAdClicked(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onVideoAdClicked);
    }

    public void onAdDisplayed(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onVideoAdDisplayed);

        // Starts timing this show and clears any reward left from an earlier one.
        videoStartTime = Util.getCurrentTimeStamp();
        userRewarded = false;
    }

    /**
     * Also called for an interstitial shown in the rewarded placement; the reload below then finds
     * this class's own unit still loaded, or loads it.
     */
    public void onAdDisplayFailed(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onVideoAdDisplayFailed);

        videoStartTime = 0;
        userRewarded = false;
        loadRewardedAd(adUnit.getAdUnitId());
    }

    public void onAdHidden(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        boolean rewarded = mediationAdUnit.getMediationAdType().equals("interstitial")   // An interstitial shown in the rewarded placement always rewards
                || userRewarded || (Util.getCurrentTimeStamp() - videoStartTime) > 15;   // Video watched for more than 15 secs
        // Cleared after the reward decision so the next show starts clean.
        videoStartTime = 0;
        userRewarded = false;

        MediationBridge.forwardUnityEvent(() -> mediationCallbacks.onVideoAdHidden(rewarded));
        loadRewardedAd(adUnit.getAdUnitId());
    }

    public void onUserRewarded(AdInfo adInfo) {
        // Read and cleared in onAdHidden.
        userRewarded = true;
    }
}
