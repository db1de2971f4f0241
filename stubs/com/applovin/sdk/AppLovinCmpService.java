// Stand-in for the AppLovin MAX SDK (not the vendor's code): the consent (CMP) service. No consent
// form exists here; showing it completes at once with no error.
package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinCmpService {

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    AppLovinCmpService() {
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        Log.i(AppLovinSdk.TAG, "showCmpForExistingUser: no consent form in the stand-in, completing with no error");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onCompleted(null);
        });
    }
}
