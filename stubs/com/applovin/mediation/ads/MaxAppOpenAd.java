// Stand-in for the AppLovin MAX SDK (not the vendor's code): an app-open ad unit, shown above the
// activity it was created with (see FullScreenAd for how it loads and shows).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxAppOpenAd extends FullScreenAd {

    public MaxAppOpenAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, MaxAdFormat.APP_OPEN);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void showAd(String placement) {
        show(placement, activity);
    }
}
