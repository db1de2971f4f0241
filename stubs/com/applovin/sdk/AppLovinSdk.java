// Stand-in for the AppLovin MAX SDK (not the vendor's code): one SDK object per process that
// initialises at once and answers a fixed configuration.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {

    public static final String VERSION = "0.0.0-stand-in";

    static final String TAG = "StandIn-AppLovin";

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(settings);
    private final AppLovinCmpService cmpService = new AppLovinCmpService();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null)
            instance = new AppLovinSdk();
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    /**
     * Initialisation here only logs and posts the fixed configuration to the listener; the SDK key
     * is not checked and no mediated networks start, unlike the MAX SDK.
     */
    public void initialize(AppLovinSdkInitializationConfiguration initConfig, SdkInitializationListener listener) {
        Log.i(TAG, "initialize: sdk key " + initConfig.getSdkKey() + ", mediation provider " + initConfig.getMediationProvider());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onSdkInitialized(configuration);
        });
    }

    public void showMediationDebugger() {
        Log.i(TAG, "showMediationDebugger: the stand-in has no debugger to show");
    }
}
