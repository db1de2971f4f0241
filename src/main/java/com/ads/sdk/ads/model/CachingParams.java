/*
 * Keeps two flags for showing an interstitial as a rewarded video or the reverse. Each getter
 * returns its flag only when the given ad unit matches on both ad type and name prefix, and
 * returns false for a null unit.
 */
package com.ads.sdk.ads.model;

public class CachingParams {
    public boolean isInterstitialShownAsRewardedVideo = false;
    public boolean isRewardedVideoShownAsInterstitial = false;

    /**
     * Example: a unit of type interstitial named interstitial_2, with the flag set, gives true; a
     * rewarded_video unit gives false here whatever the flag.
     */
    public boolean getIsInterstitialShownAsRewardedVideo(MediationAdUnit adUnit) {
        if (adUnit == null)
            return false;

        return adUnit.getMediationAdType().equals("interstitial") && adUnit.getAdUnitName().startsWith("interstitial") && isInterstitialShownAsRewardedVideo;
    }

    public boolean getIsRewardedVideoShownAsInterstitial(MediationAdUnit adUnit) {
        if (adUnit == null)
            return false;
        return adUnit.getMediationAdType().equals("rewarded_video") && adUnit.getAdUnitName().startsWith("rewarded_video") &&  isRewardedVideoShownAsInterstitial;
    }
}
