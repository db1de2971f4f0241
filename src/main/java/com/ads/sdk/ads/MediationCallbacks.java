/*
 * Callback contract that the host passes to Mediation.initialiseMediationSDK, which hands it on to
 * MediationBridge.initialiseSDKs. It covers SDK readiness, per-impression revenue and display,
 * hide, click and failure events for each ad format.
 */
package com.ads.sdk.ads;

public interface MediationCallbacks {
    void onSdkInitialised();
    void onAdRevenueReceived(String networkName, String adFormat, String placement, String adUnitId, String adUnitName, double revenue, String currency, String countryCode, String revenuePrecision);
    void onBannerAdLoaded();
    void onBannerAdClicked();
    void onInterstitialAdDisplayed();
    void onInterstitialAdDisplayFailed();
    void onInterstitialAdHidden();
    void onInterstitialAdClicked();
    void onVideoAdDisplayed();
    void onVideoAdDisplayFailed();
    void onVideoAdHidden(boolean videoAdCompleted);
    void onVideoAdClicked();
    void onAppOpenAdLoaded();
    void onAppOpenAdDisplayed();
    void onAppOpenAdDisplayFailed();
    void onAppOpenAdHidden();
    void onAppOpenAdClicked();
    void updateAdsPlacementAvailability(boolean interstitialAdAvailable, boolean videoAdAvailable);
}
