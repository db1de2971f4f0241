// Stand-in for the AppLovin MAX SDK (not the vendor's code): an interstitial ad unit (see
// FullScreenAd for how it loads and shows).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullScreenAd {

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        synchronized (extraParameters) {
            extraParameters.put(key, value);
        }
    }

    public void showAd(String placement, Activity activity) {
        show(placement, activity);
    }

    public void destroy() {
        drop();
    }
}
