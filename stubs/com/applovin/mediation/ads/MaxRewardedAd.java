// Stand-in for the AppLovin MAX SDK (not the vendor's code): a rewarded ad unit, one object per
// ad unit id until destroyed (see FullScreenAd for how it loads and shows). The reward is granted
// when the ad is closed, before onAdHidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends FullScreenAd {

    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAdListener rewardedListener;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, MaxAdFormat.REWARDED);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        synchronized (instances) {
            MaxRewardedAd ad = instances.get(adUnitId);
            if (ad == null) {
                ad = new MaxRewardedAd(adUnitId, activity);
                instances.put(adUnitId, ad);
            }
            return ad;
        }
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
        this.rewardedListener = listener;
    }

    public void showAd(String placement, Activity activity) {
        show(placement, activity);
    }

    public void destroy() {
        drop();
        synchronized (instances) {
            instances.remove(adUnitId, this);
        }
    }

    @Override
    void beforeHidden(MaxAd ad) {
        if (rewardedListener != null)
            rewardedListener.onUserRewarded(ad, new MaxReward());
    }
}
