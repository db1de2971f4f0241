/*
 * Singleton that forwards a game metric string to the shared historic data client, logging any
 * exception from the client instead of letting it reach the caller.
 */
package com.ads.sdk.supplemental.historicData;

import android.util.Log;

import com.mirevik.common.client.historic.HistoricDataClient;

public class CgSdkHistoricDataBridge {

    private static CgSdkHistoricDataBridge instance = null;

    private CgSdkHistoricDataBridge() {
    }

    /**
     * Creates the instance lazily on the first call, with no locking.
     */
    public static CgSdkHistoricDataBridge getInstance() {
        if (instance == null) {
            instance = new CgSdkHistoricDataBridge();
        }
        return instance;
    }

    public void trackGameMetric(String toValue) {
        try {
            HistoricDataClient.INSTANCE.trackGameMetric(toValue);
        } catch (Exception e) {
            Log.e("MireVikSDK", "CgSdkHistoricDataBridge: trackGameMetric: exception: " + e);
        }
    }
}
