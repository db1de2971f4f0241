/*
 * Keeps one process-wide JSON configuration in memory, read once from a local file by initialise
 * and refreshed from a server by syncToServer at most once per sync interval. A download replaces
 * the in-memory data only when its version is newer or the version check cannot be made; an
 * accepted download is then persisted to the same file. Either outcome of a parsed download marks
 * the data as downloaded and asks SdkManager to retry config-dependent features. Until a load or
 * download sets the data, getRuntimeData returns "" for every key.
 */
package com.ads.sdk.supplemental.runtime;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.SdkManager;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.diskIOManager.FileOperations;
import com.ads.sdk.supplemental.downloadManager.DownloadCallbacks;
import com.ads.sdk.supplemental.downloadManager.DownloadManager;
import com.mirevik.common.supplemental.runtime.RuntimeManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Runtimes {
    private static Runtimes runtimes = null;
    private final static String fileName = "runtime_data.json";

    /**
     * Set after any download that parses, whether or not it was accepted; dataLoadFailed is set
     * only when reading or parsing the local file throws.
     */
    public AtomicBoolean downloaded = new AtomicBoolean(false);
    public boolean dataLoadFailed = false;

    /**
     * initDone is set before loading starts, so any later call, even one made while the first load
     * is still running, gets an already completed future.
     */
    private boolean initDone = false;

    private JSONObject runtimeData = null;
    /**
     * Starts at 0, so the first syncToServer call downloads once its time is at least the sync
     * interval.
     */
    private long lastSyncAt = 0;

    private Runtimes() {
    }

    public static Runtimes getInstance() {
        if (runtimes == null) {
            runtimes = new Runtimes();
        }
        return runtimes;
    }

    public CompletableFuture<Void> initialise(Activity activity) {
        // A null activity returns without setting initDone, so a later call with an activity still
        // performs the load.
        if (initDone || activity == null) {
            return CompletableFuture.completedFuture(null);
        }

        initDone = true;
        return loadData(activity);
    }

    private CompletableFuture<Void> loadData(Activity activity) {
        if (activity == null) {
            return CompletableFuture.completedFuture(null);
        }

        Runnable readData = () -> {
            try {
                String content = FileOperations.readFile(activity, fileName);

                // Empty content leaves runtimeData unchanged (still null on first load) and does
                // not count as a failure.
                if (!content.isEmpty()) {
                    runtimeData = new JSONObject(content);
                    Logger.d("MireVikSDK", "Runtimes: Native: Runtimes: loadData: runtimeData: " + runtimeData.toString());
                }
            } catch (Exception e) {
                Log.e("MireVikSDK", "Runtimes: loadData: exception: " + e.getMessage());
                dataLoadFailed = true;
            }
        };

        // On the main thread, the read runs on CompletableFuture's default executor and the
        // returned future completes when it finishes; elsewhere it runs inline and the future is
        // already complete, so callers can join in both cases.
        if (Util.isMainThread()) {
            return CompletableFuture.runAsync(readData);
        } else {
            readData.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private void saveData(Activity activity, String data) {
        if (activity == null) {
            return;
        }

        Runnable writeTask = () -> {
            FileOperations.writeFile(activity, fileName, data);
        };

        // Same threading split as loadData, but the async future is discarded, so a caller cannot
        // wait for the write to finish.
        if (Util.isMainThread()) {
            CompletableFuture.runAsync(writeTask);
        } else {
            writeTask.run();
        }
    }

    public void syncToServer(Activity activity, long currentTimeInSeconds) {
        // Differences are measured in seconds, matching currentTimeInSeconds against lastSyncAt.
        if (currentTimeInSeconds - lastSyncAt < Constants.RuntimesSyncInterval) {
            return;
        }

        // Recorded before the download starts, so a failed download still waits a full interval
        // before the next attempt.
        lastSyncAt = currentTimeInSeconds;
        downloadRuntimes(activity);
    }

    // attempt to download runtimes from server
    private void downloadRuntimes(Activity activity) {
        String url = getConfigUrl();

        // Only the success callback is handled, so a failed download leaves all state unchanged.
        DownloadManager.downloadJson(activity, url, new DownloadCallbacks() {
            @Override
            public void onDownloadSuccess(String jsonData) {
                try {
                    Logger.d("MireVikSDK", "Runtimes: Native: Runtimes: downloadRuntimes: onDownloadSuccess: " + jsonData);
                    // Convert the JSON String data to JSONObject
                    JSONObject runtimeDataNew = new JSONObject(jsonData);

                    // compare versions and only accept latest data
                    // discard download if new data is not newer than the current data
                    if (runtimeData != null) {
                        String versionStringNew = runtimeDataNew.optString("version");
                        String versionStringCurrent = runtimeData.optString("version");

                        Logger.d("MireVikSDK", "Runtimes: runtimes downloaded: version check: " + versionStringNew + " " + versionStringCurrent);

                        // Example: new "12" against current "12" gives 12 <= 12, so the download
                        // is discarded. If either version fails Util.isValidString, the check is
                        // skipped and the new data is accepted. A non-integer version makes
                        // parseInt throw, and the catch leaves runtimeData and downloaded
                        // untouched.
                        if (Util.isValidString(versionStringNew) && Util.isValidString(versionStringCurrent) && Integer.parseInt(versionStringNew) <= Integer.parseInt(versionStringCurrent)) {
                            Logger.d("MireVikSDK", "RuntimeManager: runtimes downloaded: version check: old version received");

                            // The current data stays usable, so it is still reported as downloaded
                            // and dependent features get their retry.
                            downloaded.set(true);

                            // try again for runtimes dependent core functions
                            SdkManager.getInstance().initConfigDependentFeatures();
                            return;
                        }
                    }

                    Logger.d("MireVikSDK", "RuntimeManager: runtimes downloaded: version check: new version received");

                    // The in-memory data is replaced before initConfigDependentFeatures runs, so
                    // that retry reads the new values; the file is written only afterwards.
                    runtimeData = runtimeDataNew;
                    downloaded.set(true);

                    // try again for runtimes dependent core functions
                    SdkManager.getInstance().initConfigDependentFeatures();

                    // The raw downloaded string is written, so the next loadData parses exactly
                    // the accepted content.
                    saveData(activity, jsonData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only object values are returned, serialized as a string; for example,
     * {"lb_config_var1":{"a":1}} yields {"a":1} for that key, while a missing key or a key mapped
     * to 5 yields "".
     */
    public String getRuntimeData(String key) {
        if (runtimeData == null) {
            return "";
        }

        try {
            // Find the object corresponding to the provided key
            JSONObject configObject = runtimeData.optJSONObject(key);
            if (configObject != null) {
                return configObject.toString(); // Return complete object as a string
            }
        } catch (Exception e) {
            Log.e("MireVikSDK", "Runtimes: Runtimes: getRuntimeData: exception: " + key + " - " + e.getMessage());
        }

        return "";
    }

    public String getRuntimeDataForGame(String key) {
        // Forwards to RuntimeManager for game-specific runtime data
        try {
            // Throwable rather than Exception is caught, so errors from the forwarded call,
            // including class-loading errors, also come back as "".
            return RuntimeManager.INSTANCE.getRuntimeDataForGame(key);
        } catch (Throwable e) {
            Log.e("MireVikSDK", "Runtimes: getRuntimeDataForGame: forward exception: " + key + " - " + e.getMessage());
            return "";
        }
    }

    private String getConfigUrl() {
        // Each placeholder is replaced once: %cli% is always "0" and the game id is turned into
        // text by string concatenation.
        String url = "https://cdn.example/misc_web_server/runtimes/%env%/%cli%/%name%/%gid%/config.json";
        url = url.replace("%env%", Constants.Env);
        url = url.replace("%cli%", "0");
        url = url.replace("%name%", Constants.GetCompanyName());
        url = url.replace("%gid%", Constants.GetGameId() + "");

        return url;
    }
}
