// Stand-in for the AppLovin MAX SDK (not the vendor's code): load and show logic shared by the
// full-screen stand-ins. An ad loads about a second after loadAd; showAd opens StandInAdActivity
// above the caller's activity, which reports the display and revenue when it is created and the
// close when it finishes.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;

import java.util.HashMap;
import java.util.Map;

abstract class FullScreenAd {

    static final String EXTRA_SHOW_ID = "com.applovin.mediation.ads.standin.SHOW_ID";

    private static final Map<Integer, FullScreenAd> showing = new HashMap<>();
    private static int nextShowId = 1;

    final String adUnitId;
    final Activity activity;
    private final MaxAdFormat format;
    final Map<String, String> extraParameters = new HashMap<>();

    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener adReviewListener;

    private volatile MaxAd loadedAd;
    private MaxAd shownAd;
    private boolean destroyed;

    FullScreenAd(String adUnitId, Activity activity, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setAdReviewListener(MaxAdReviewListener adReviewListener) {
        this.adReviewListener = adReviewListener;
    }

    public void loadAd() {
        Log.i(StandInAds.TAG, "loadAd: " + format.getLabel() + " " + adUnitId);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (destroyed)
                return;
            String floor;
            synchronized (extraParameters) {
                floor = extraParameters.get(StandInAds.FLOOR_KEY);
            }
            loadedAd = new MaxAd(adUnitId, format, StandInAds.NETWORK_NAME, StandInAds.nextCreativeId(), null,
                    StandInAds.revenueFromFloor(floor));
            if (listener != null)
                listener.onAdLoaded(loadedAd);
        }, StandInAds.LOAD_DELAY_MS);
    }

    public boolean isReady() {
        return !destroyed && loadedAd != null;
    }

    void show(String placement, Activity from) {
        MaxAd ad = loadedAd;
        if (destroyed || ad == null || from == null) {
            Log.w(StandInAds.TAG, "showAd: no ad ready for " + adUnitId);
            return;
        }
        loadedAd = null;
        shownAd = new MaxAd(ad.getAdUnitId(), ad.getFormat(), ad.getNetworkName(), ad.getCreativeId(), placement, ad.getRevenue());
        int showId;
        synchronized (showing) {
            showId = nextShowId++;
            showing.put(showId, this);
        }
        Log.i(StandInAds.TAG, "showAd: " + format.getLabel() + " " + adUnitId + " placement " + placement);
        Intent intent = new Intent(from, StandInAdActivity.class);
        intent.putExtra(EXTRA_SHOW_ID, showId);
        from.startActivity(intent);
    }

    void drop() {
        destroyed = true;
        loadedAd = null;
    }

    /** Called when the ad activity is created: the ad is on screen. */
    static void onAdActivityCreated(int showId) {
        FullScreenAd ad;
        synchronized (showing) {
            ad = showing.get(showId);
        }
        if (ad == null)
            return;
        if (ad.listener != null)
            ad.listener.onAdDisplayed(ad.shownAd);
        if (ad.revenueListener != null)
            ad.revenueListener.onAdRevenuePaid(ad.shownAd);
    }

    /** Called when the ad activity finishes: the ad is closed. */
    static void onAdActivityFinished(int showId) {
        FullScreenAd ad;
        synchronized (showing) {
            ad = showing.remove(showId);
        }
        if (ad == null)
            return;
        ad.beforeHidden(ad.shownAd);
        if (ad.listener != null)
            ad.listener.onAdHidden(ad.shownAd);
    }

    /** Rewarded ads grant the reward here, before the hidden event. */
    void beforeHidden(MaxAd ad) {
    }
}
