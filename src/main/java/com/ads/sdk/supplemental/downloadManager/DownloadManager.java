/*
 * Fetches a JSON object with an HTTP GET through Volley and passes its string form to
 * DownloadCallbacks.onDownloadSuccess. One RequestQueue is built lazily from the application
 * context and reused by later calls. Errors, both from Volley and while building the request, are
 * only logged, so the caller gets no callback on failure.
 */
package com.ads.sdk.supplemental.downloadManager;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.supplemental.Logger;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class DownloadManager {

    /**
     * Created on the first call, and not synchronized.
     */
    private static RequestQueue requestQueue = null;

    public static void downloadJson(Activity activity, String url, DownloadCallbacks callbacks) {
        try {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    response -> {
                        Logger.d("MireVikSDK", "DownloadManager: Native: DownloadManager: downloadJson: response received: " + response);
                        callbacks.onDownloadSuccess(response.toString()); // Notify caller
                    },
                    error -> Log.e("MireVikSDK", "DownloadManager: Native: DownloadManager: downloadJson: error received: " + error));
            // Dropping any cached entry for this url makes Volley fetch fresh data rather than
            // serve a stored response.
            requestQueue.getCache().remove(url);
            requestQueue.add(request);
        } catch (Exception exception) {
            Log.e("MireVikSDK", "DownloadManager: Native: DownloadManager: exception in downloadJson: " + exception.getMessage());
        }
    }

}
