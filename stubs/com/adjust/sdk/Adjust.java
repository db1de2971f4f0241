// Stand-in for the Adjust SDK v5 (not the vendor's code). Events and ad revenue are logged
// (tag StandIn-Adjust) and kept in memory; the Adjust id is a random id stored per install; the
// Google advertising id comes from the advertising-id stand-in; on the first start of an install
// the attribution listener gets an organic attribution. Purchase verification answers
// "not_verified": there is no billing here, so nothing is ever paid for.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {

    static final String TAG = "StandIn-Adjust";
    private static final String PREFS = "standin_adjust";

    /**
     * The status every purchase verification answers with. Only a test in this package may change
     * it (e.g. to "success"); no main code sets it.
     */
    static String purchaseVerificationStatus = "not_verified";

    /** Every event and ad revenue tracked, in order. */
    static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    static final List<AdjustAdRevenue> trackedAdRevenues = new ArrayList<>();

    private static AdjustConfig config;

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "initSdk: app token " + adjustConfig.appToken + ", environment " + adjustConfig.environment);

        SharedPreferences prefs = prefs();
        if (prefs.getBoolean("attribution_sent", false))
            return;
        prefs.edit().putBoolean("attribution_sent", true).apply();
        AdjustAttribution attribution = organicAttribution(prefs);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adjustConfig.onAttributionChangedListener != null)
                adjustConfig.onAttributionChangedListener.onAttributionChanged(attribution);
        });
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
        Log.i(TAG, "trackEvent: " + event);
    }

    public static synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        trackedAdRevenues.add(adRevenue);
        Log.i(TAG, "trackAdRevenue: " + adRevenue);
    }

    public static void verifyAndTrackPlayStorePurchase(AdjustEvent event, OnPurchaseVerificationFinishedListener listener) {
        String status = purchaseVerificationStatus;
        Log.i(TAG, "verifyAndTrackPlayStorePurchase: " + event + " -> " + status);
        if ("success".equals(status))
            trackEvent(event);
        AdjustPurchaseVerificationResult result = new AdjustPurchaseVerificationResult(status, 0, "");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onVerificationFinished(result);
        });
    }

    public static void getAdid(OnAdidReadListener listener) {
        String adid = config == null ? null : adid(prefs());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onAdidRead(adid);
        });
    }

    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        String googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onGoogleAdIdRead(googleAdId);
        });
    }

    private static SharedPreferences prefs() {
        return config.context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 32 lowercase hex digits, made on first use and kept for the install. */
    private static synchronized String adid(SharedPreferences prefs) {
        String adid = prefs.getString("adid", null);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("adid", adid).apply();
        }
        return adid;
    }

    private static AdjustAttribution organicAttribution(SharedPreferences prefs) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = adid(prefs).substring(0, 6);
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        attribution.campaign = "";
        attribution.adgroup = "";
        attribution.creative = "";
        JSONObject json = new JSONObject();
        try {
            json.put("tracker_token", attribution.trackerToken);
            json.put("tracker_name", attribution.trackerName);
            json.put("network", attribution.network);
            json.put("installed_at", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        } catch (JSONException ignored) {
        }
        attribution.jsonResponse = json.toString();
        return attribution;
    }
}
