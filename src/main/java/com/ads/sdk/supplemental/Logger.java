/*
 * Gates debug logging. d prints only when shouldLog allows it, and that decision is cached in a
 * static tri-state field once it is settled.
 */
package com.ads.sdk.supplemental;

import android.util.Log;

import com.ads.sdk.supplemental.runtime.Runtimes;
import com.mirevik.common.supplemental.Env;
import com.mirevik.common.supplemental.UtilAndroid;

import java.util.List;

import org.json.JSONObject;

public class Logger {

    /**
     * -1 means not yet decided, 0 off and 1 on; once 0 or 1 is stored, later calls return it
     * without checking again.
     */
    private static int shouldLog = -1;

    public static void d(String tag, String methodMessage) {
        if (shouldLog())
            Log.d(tag, methodMessage);
    }

    // check and allow logging according to user's device id if not in prod
    // get test devices list from runtimes
    // device id field will be: "d": "a^b^c"
    // check value with UtilAndroid.INSTANCE.getDeviceId();
    protected static boolean shouldLog() {
        if (shouldLog != -1)
            return shouldLog == 1;

        // Production is checked first and cached as off, so runtime data is never consulted there.
        if (com.mirevik.common.supplemental.Constants.INSTANCE.getENV() == Env.PROD) {
            shouldLog = 0;
            return false;
        }

        String testDevices = Runtimes.getInstance().getRuntimeData("test_devices");
        // Returns false without caching, so a later call tries again, for example after runtime
        // data has loaded.
        if (!Util.isValidString(testDevices))
            return false;
        try {
            JSONObject jsonTestDevices = new JSONObject(testDevices);
            if (!Util.isValidJSONObject(jsonTestDevices)) {
                shouldLog = 0;
                return false;
            }
            String userDeviceId = UtilAndroid.INSTANCE.getDeviceId();
            // The regex \\^ escapes the caret so the split happens on the literal character; a
            // missing d key is read as an empty string.
            List<String> testDevicesList = Util.parseStringToStringList(jsonTestDevices.optString("d", ""), "\\^");
            Log.d(Constants.LogTag, "Logger: shouldLog: user device id: "
                    + userDeviceId + " and allowed devices: " + testDevicesList);
            if (testDevicesList.contains(userDeviceId)) {
                shouldLog = 1; // should log
                return true;
            }
        } catch (Exception e) {
            Log.e(Constants.LogTag, "Logger: shouldLog: exception: " + e);
        }

        // Reached when the id is not listed or parsing threw; both cases cache 0 for the rest of
        // the process.
        shouldLog = 0; // not log
        return false;
    }

}
