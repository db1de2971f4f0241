// Stand-in for the AppLovin MAX SDK (not the vendor's code): a banner view. loadAd reports
// onAdLoaded about a second later; the loaded ad's impression is paid (onAdRevenuePaid) once the
// view is visible. Auto-refresh and the parameters are only stored.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {

    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener adReviewListener;
    private String placement;
    private boolean autoRefresh = true;
    private MaxAd unpaidAd;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setAdReviewListener(MaxAdReviewListener adReviewListener) {
        this.adReviewListener = adReviewListener;
    }

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public synchronized void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * Only the flag changes here and nothing in this stub reads it, so a banner never reloads by
     * itself, while the MAX SDK refreshes a loaded banner on a timer.
     */
    public void startAutoRefresh() {
        autoRefresh = true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        payIfShown();
    }

    /** A loaded banner's impression is paid when it is on screen. */
    private void payIfShown() {
        MaxAd ad = unpaidAd;
        if (ad == null || getVisibility() != VISIBLE || revenueListener == null)
            return;
        unpaidAd = null;
        revenueListener.onAdRevenuePaid(ad);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void loadAd() {
        Log.i(StandInAds.TAG, "loadAd: BANNER " + adUnitId);
        // The load always succeeds here, so onAdLoadFailed is never called, whereas the MAX SDK
        // reports failed loads through it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String floor;
            synchronized (this) {
                floor = extraParameters.get(StandInAds.FLOOR_KEY);
            }
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.BANNER, StandInAds.NETWORK_NAME, StandInAds.nextCreativeId(), placement,
                    StandInAds.revenueFromFloor(floor));
            unpaidAd = ad;
            if (listener != null)
                listener.onAdLoaded(ad);
            payIfShown();
        }, StandInAds.LOAD_DELAY_MS);
    }
}
