// Stand-in for the AppLovin MAX SDK (not the vendor's code): the ad formats the stand-in serves.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {

    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APPOPEN");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A phone banner's height, 50 dp; the code sizes only banners.
     */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        return new AppLovinSdkUtils.Size(50);
    }
}
