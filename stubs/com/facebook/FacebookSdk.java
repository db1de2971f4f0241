// Stand-in for the Facebook SDK (not the vendor's code): init and advertiser-id collection flags.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

    static final String TAG = "StandIn-Facebook";

    private static boolean initialized;
    private static boolean advertiserIdCollectionEnabled;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
        Log.i(TAG, "sdkInitialize");
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollectionEnabled = enabled;
        Log.i(TAG, "setAdvertiserIDCollectionEnabled: " + enabled);
    }
}
