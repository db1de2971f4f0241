// Stand-in for the Facebook SDK (not the vendor's code): app events are logged (tag
// StandIn-Facebook).
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * newLogger ignores its context, and each logger only writes events to the log and sends nothing.
 */
public class AppEventsLogger {

    private static final String TAG = "StandIn-Facebook";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp");
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent: " + eventName + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent: " + eventName + " value=" + valueToSum + " " + parameters);
    }
}
