// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): init calls back at once;
// an interstitial or rewarded ad loads about a second after its load call and is shown in
// StandInAdActivity above the game's activity. The activity reports the ad opened and its
// impression data when created, and the close (after the reward, for a rewarded ad) when it
// finishes. Consent, metadata and segment are only stored.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;
import com.ironsource.mediationsdk.sdk.SegmentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared static state ties the calls together: each load posts a fresh ad into interstitialAd or
 * rewardedVideoAd a second later on the main thread, replacing any earlier one. That ad stays
 * ready until a show starts. show, under the class lock, refuses while no activity is known or
 * shownAd is set, so one ad shows at a time and a refused ad stays ready. Nothing reports that
 * refusal to a listener. The ad activity's callbacks read shownAd, and the finish callback clears
 * it; impression listeners are copied before being called.
 */
public class IronSource {

    static final String TAG = "StandIn-IronSource";
    private static final long LOAD_DELAY_MS = 1000;
    private static final String NETWORK_NAME = "ironSource";
    private static final Double REVENUE = 0.001;
    private static final String INTERSTITIAL = "interstitial";
    private static final String REWARDED_VIDEO = "rewarded_video";

    private static Activity activity;
    private static boolean consent;
    private static final Map<String, String> metaData = new HashMap<>();
    private static IronSourceSegment segment;
    private static SegmentListener segmentListener;
    private static boolean trackNetworkState;
    private static final List<ImpressionDataListener> impressionDataListeners = new ArrayList<>();

    private static LevelPlayInterstitialListener interstitialListener;
    private static LevelPlayRewardedVideoManualListener rewardedVideoListener;
    private static volatile AdInfo interstitialAd;
    private static volatile AdInfo rewardedVideoAd;

    private static AdInfo shownAd;
    private static boolean shownAdIsRewarded;

    private IronSource() {
    }

    public static void init(Activity activity, String appKey, InitializationListener listener) {
        Log.i(TAG, "init: app key " + appKey);
        IronSource.activity = activity;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onInitializationComplete();
        });
    }

    public static void onResume(Activity activity) {
        IronSource.activity = activity;
    }

    public static void onPause(Activity activity) {
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static synchronized void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setSegment(IronSourceSegment segment) {
        IronSource.segment = segment;
    }

    public static void setSegmentListener(SegmentListener listener) {
        segmentListener = listener;
    }

    public static void shouldTrackNetworkState(Activity activity, boolean track) {
        trackNetworkState = track;
    }

    public static synchronized void addImpressionDataListener(ImpressionDataListener listener) {
        impressionDataListeners.add(listener);
    }

    // Interstitial

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        Log.i(TAG, "loadInterstitial");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            interstitialAd = new AdInfo(INTERSTITIAL, NETWORK_NAME, "", REVENUE);
            if (interstitialListener != null)
                interstitialListener.onAdReady(interstitialAd);
        }, LOAD_DELAY_MS);
    }

    public static boolean isInterstitialReady() {
        return interstitialAd != null;
    }

    public static void showInterstitial() {
        AdInfo ad = interstitialAd;
        if (ad == null) {
            Log.w(TAG, "showInterstitial: no interstitial ready");
            return;
        }
        if (show(ad, false))
            interstitialAd = null;
    }

    // Rewarded video (manual load)

    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadRewardedVideo() {
        Log.i(TAG, "loadRewardedVideo");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            rewardedVideoAd = new AdInfo(REWARDED_VIDEO, NETWORK_NAME, "", REVENUE);
            if (rewardedVideoListener != null)
                rewardedVideoListener.onAdReady(rewardedVideoAd);
        }, LOAD_DELAY_MS);
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAd != null;
    }

    public static void showRewardedVideo() {
        AdInfo ad = rewardedVideoAd;
        if (ad == null) {
            Log.w(TAG, "showRewardedVideo: no rewarded video ready");
            return;
        }
        if (show(ad, true))
            rewardedVideoAd = null;
    }

    // Showing, driven by StandInAdActivity

    private static synchronized boolean show(AdInfo ad, boolean rewarded) {
        if (activity == null || shownAd != null) {
            Log.w(TAG, "show: no activity to show above, or an ad is already showing");
            return false;
        }
        shownAd = ad;
        shownAdIsRewarded = rewarded;
        Log.i(TAG, "show: " + ad.getAdUnit());
        activity.startActivity(new Intent(activity, StandInAdActivity.class));
        return true;
    }

    static void onAdActivityCreated() {
        AdInfo ad;
        boolean rewarded;
        List<ImpressionDataListener> listeners;
        synchronized (IronSource.class) {
            ad = shownAd;
            rewarded = shownAdIsRewarded;
            listeners = new ArrayList<>(impressionDataListeners);
        }
        if (ad == null)
            return;
        if (rewarded) {
            if (rewardedVideoListener != null)
                rewardedVideoListener.onAdOpened(ad);
        } else if (interstitialListener != null) {
            interstitialListener.onAdOpened(ad);
            interstitialListener.onAdShowSucceeded(ad);
        }
        ImpressionData data = new ImpressionData(ad.getAdUnit(), ad.getAdNetwork(), "stand-in",
                rewarded ? "DefaultRewardedVideo" : "DefaultInterstitial", ad.getRevenue());
        for (ImpressionDataListener listener : listeners)
            listener.onImpressionSuccess(data);
    }

    static void onAdActivityFinished() {
        AdInfo ad;
        boolean rewarded;
        synchronized (IronSource.class) {
            ad = shownAd;
            rewarded = shownAdIsRewarded;
            shownAd = null;
        }
        if (ad == null)
            return;
        if (rewarded) {
            if (rewardedVideoListener != null) {
                rewardedVideoListener.onAdRewarded(new Placement(), ad);
                rewardedVideoListener.onAdClosed(ad);
            }
        } else if (interstitialListener != null) {
            interstitialListener.onAdClosed(ad);
        }
    }
}
