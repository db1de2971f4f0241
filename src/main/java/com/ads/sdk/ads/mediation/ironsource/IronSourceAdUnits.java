/*
 * Defines the string names for the banner, interstitial and rewarded video units, plus a fixed
 * table from app package names to the mediation app key. getAppKey looks up the key for the app
 * that is currently running.
 */
package com.ads.sdk.ads.mediation.ironsource;

import com.ads.sdk.supplemental.Constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IronSourceAdUnits {
    public static final String BannerAdUnitId = "banner";
    public static final String BannerAdName = "banner_ad_is";

    public static final String InterstitialAdUnitId = "interstitial";
    public static final String InterstitialAdName = "interstitial_ad_is";

    public static final String RewardedVideoAdUnitId = "rewarded_video";
    public static final String RewardedVideoAdName = "rewarded_video_ad_is";

    public static Map<String, String> IronSourceAppKeys;

    static {
        Map<String, String> appKeys = new HashMap<>();
        appKeys.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", "YOUR_IRONSOURCE_APP_KEY_1");
        appKeys.put("com.qtonz.match.quest", "YOUR_IRONSOURCE_APP_KEY_2");
        appKeys.put("com.nut.sort.colorsorting", "YOUR_IRONSOURCE_APP_KEY_3");
        appKeys.put("com.hexasort.color.puzzle", "YOUR_IRONSOURCE_APP_KEY_4");
        // Once wrapped, any put or remove on this map throws UnsupportedOperationException, so
        // every key must be added above.
        IronSourceAppKeys = Collections.unmodifiableMap(appKeys);
    }

    public static String getAppKey() {
        String appKey = IronSourceAppKeys.get(Constants.CurrentAppName);
        // An app name that is not in the table, or a null name, gives an empty string rather than
        // null.
        return (appKey == null) ? "" : appKey;
    }
}
