package com.ads.sdk.supplemental.downloadManager;

/**
 * Receives the body of a successful DownloadManager.downloadJson request.
 */
public interface DownloadCallbacks {
    void onDownloadSuccess(String jsonData);
}
