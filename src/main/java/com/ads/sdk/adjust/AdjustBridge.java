/*
 * Guards the attribution tracking behind a lazily created singleton that wraps one initializer and
 * one event tracker. initAdjust sets initDone when it receives a non-null activity. Until then
 * every forwarding method returns without effect, and fireAdjustEvent also logs the skipped token.
 * The resume and pause calls catch and log their exceptions, while the event calls let exceptions
 * reach the caller.
 */
package com.ads.sdk.adjust;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.adjust.model.AdjustEventTracker;
import com.ads.sdk.adjust.model.AdjustInitializer;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;

import java.util.Map;

public class AdjustBridge {
    /**
     * Created on the first getInstance call, without synchronisation.
     */
    private static AdjustBridge adjustBridge;
    /**
     * Once initAdjust receives an activity this is set and never reset. It records only that
     * initAdjust was called, not whether the initializer finished.
     */
    private boolean initDone = false;
    private final AdjustInitializer adjustInitializer;
    private final AdjustEventTracker adjustEventTracker;

    private AdjustBridge() {
        adjustInitializer = new AdjustInitializer();
        adjustEventTracker = new AdjustEventTracker();
    }

    public static AdjustBridge getInstance() {
        if (null == adjustBridge) {
            adjustBridge = new AdjustBridge();
        }
        return adjustBridge;
    }

    /**
     * The app name constant is refreshed here as SdkManager does, and the tracker receives the
     * activity before the initializer starts.
     */
    public void initAdjust(Activity activity) {
        if (null == activity) {
            return;
        }
        initDone = true;
        Constants.CurrentAppName = Util.getApplicationPackageName(activity);
        adjustEventTracker.setActivity(activity);
        adjustInitializer.initAdjust(activity);
    }

    public void checkAndFireAdjustIdsTracking() {
        if (!initDone) {
            return;
        }

        adjustInitializer.checkAndFireAdjustIdsTracking();
    }

    public void onResume(Activity activity) {
        if (null == activity) {
            return;
        }

        if (!initDone) {
            return;
        }

        try {
            adjustInitializer.onResume(activity);
        }
        catch (Exception e) {
            Log.e("MireVikSDK", "Adjust: exception in onResume: " + e.getMessage());
        }
    }

    public void onPause(Activity activity) {
        if (null == activity) {
            return;
        }

        if (!initDone) {
            return;
        }

        try {
            adjustInitializer.onPause(activity);
        }
        catch (Exception e) {
            Log.e("MireVikSDK", "Adjust: exception in onPause: " + e.getMessage());
        }
    }

    public void triggerEvent(String token) {
        if (!initDone) {
            return;
        }

        adjustEventTracker.triggerEvent(token);
    }

    public void triggerCustomEvent(String customEventToken) {
        if (!initDone) {
            return;
        }

        adjustEventTracker.triggerCustomEvent(customEventToken);
    }

    public void triggerDauEvent(String customEventToken) {
        if (!initDone) {
            return;
        }

        adjustEventTracker.triggerDauEvent(customEventToken);
    }

    /**
     * Reports the initializer's own flag rather than initDone, so it can differ from the guard
     * that the other methods use.
     */
    public boolean getInitDone() {
        return adjustInitializer.getInitDone();
    }

    /**
     * Revenue is forwarded only when both mediation and this bridge report initialised; otherwise
     * it is dropped without a log.
     */
    public void trackAdRevenue(String adRevenueSource, double revenue, String adRevenueNetwork,
                                String adRevenueUnit, String adRevenuePlacement) {
        if (!Mediation.getInstance().getInitDone() || !initDone) {
            return;
        }

        adjustEventTracker.trackAdRevenue(adRevenueSource, revenue, adRevenueNetwork, adRevenueUnit, adRevenuePlacement);
    }

    public void triggerWeb2AppEvent(String eventToken, String hashedCountryCode) {
        if (!initDone) {
            return;
        }

        adjustEventTracker.triggerWeb2AppEvent(eventToken, hashedCountryCode);
    }

    /**
     * Unlike the other triggers, a call made before initialisation is logged with its token, so
     * dropped events show up in the log.
     */
    public void fireAdjustEvent(String eventToken, Map<String, String> params) {
        if (!initDone) {
            Log.d("MireVikSDK", "Adjust: AdjustBridge: fireAdjustEvent: skipped (Adjust init not done) — token=" + eventToken);
            return;
        }
        adjustEventTracker.fireAdjustEvent(eventToken, params);
    }
}
