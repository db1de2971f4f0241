// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): SDK version.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {

    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "0.0.0-stand-in";
    }
}
