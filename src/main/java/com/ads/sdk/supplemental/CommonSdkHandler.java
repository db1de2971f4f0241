/*
 * Routes each call from the shared MireVikAndroid bridge into this SDK. Each override fetches the
 * matching manager singleton and passes its arguments through unchanged. setupBridge registers the
 * one lazily created instance with the bridge. The three kick*Loader methods each start one data
 * loader against SdkManager's appActivity and return its future, and the matching *LoadFailed
 * getters later read that loader's dataLoadFailed flag. When a guarded method catches an exception
 * it returns false or an already-completed future, or logs and does nothing.
 */
package com.ads.sdk.supplemental;

import android.util.Log;

import com.ads.sdk.SdkManager;
import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.facebook.FacebookManager;
import com.ads.sdk.firebase.FirebaseManager;
import com.ads.sdk.iap.IapBridge;
import com.ads.sdk.impl.content.MainContent;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.track.TrackerController;
import com.mirevik.common.supplemental.MireVikAndroid;
import com.mirevik.common.supplemental.MireVikAndroidJava;

import java.util.concurrent.CompletableFuture;

/**
 * Singleton bridge registered with MireVikAndroid. It forwards each call to the matching SDK
 * singleton. Most calls that can throw are caught and logged, so a failure never propagates back
 * across the bridge.
 */
public class CommonSdkHandler extends MireVikAndroidJava {

    /**
     * volatile makes the double-checked locking in getInstance correct: without it another thread
     * could see a non-null reference before the constructor's writes are visible.
     */
    private static volatile CommonSdkHandler commonSdkHandler;
    /**
     * Set to true only by forceCloseAdDone; nothing in this class clears it, so once set it stays
     * true for the life of the singleton.
     */
    public boolean forceCloseDone = false;

    // private constructor
    private CommonSdkHandler() {
    }

    // public method to get singleton object of CommonSdkHandler class
    public static CommonSdkHandler getInstance() {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (commonSdkHandler == null) {
            synchronized (CommonSdkHandler.class) {
                if (commonSdkHandler == null) {
                    commonSdkHandler = new CommonSdkHandler();
                }
            }
        }
        return commonSdkHandler;
    }

    // registers this handler with the common MireVik bridge
    public void setupBridge() {
        // The constructor is private and getInstance is the only creator, so the static field
        // passed here is the same object as this.
        MireVikAndroid.INSTANCE.setMireVikJava(commonSdkHandler);
    }

    @Override
    public void fireAdjustIdTracking() {
        AdjustBridge.getInstance().checkAndFireAdjustIdsTracking();
    }
    @Override
    public boolean shouldLog() {
        // Returns Logger's cached decision, which is worked out on the first call from the
        // environment and the test_devices runtime entry.
        return Logger.shouldLog();
    }
    @Override
    public void fireAdjustEvent(String token) {
        AdjustBridge.getInstance().triggerCustomEvent(token);
    }
    @Override
    public void fireAdjustWeb2AppEvent(String token, String hashedCountryCode) {
        AdjustBridge.getInstance().triggerWeb2AppEvent(token, hashedCountryCode);
    }
    @Override
    public void fireFacebookEvent(String eventName) {
        FacebookManager.getInstance().fireEvent(eventName);
    }
    @Override
    public void fireFirebaseEvent(String eventName) {
        FirebaseManager.getInstance().fireEvent(eventName);
    }
    @Override
    public void fireFirebaseEvent(String eventName, double eventValue) {
        FirebaseManager.getInstance().fireEvent(eventName, eventValue);
    }
    @Override
    public void fireFacebookAdRevEvent(double adRevenue) {
        FacebookManager.getInstance().fireAdRevEvent(adRevenue);
    }
    @Override
    public boolean isAdjustInitDone() {
        // A failure reading AdjustBridge state is reported as not initialised rather than thrown,
        // so callers treat it the same as init still pending.
        try {
            return AdjustBridge.getInstance().getInitDone();
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: isAdjustInitDone: exception: " + e.getMessage());
            return false;
        }
    }
    @Override
    public void fireIapAttemptEvent(double amount, String currencyCode, String productId, String orderId,
                                    String receiptData, double appId, String appName) {
        // amount and appId pass through as doubles; an exception is logged and the attempt event
        // is dropped with no retry.
        try {
            IapBridge.getInstance().fireIapAttemptEvent(amount, currencyCode, productId, orderId,
                    receiptData, appId, appName);
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: fireIapAttemptEvent: exception: " + e.getMessage());
        }
    }
    @Override
    public void verifyAndTrackPurchase(double amount, String currencyCode, String productId, String orderId,
                                       String receiptData, double appId, String appName) {
        // Same catch-and-log handling as fireIapAttemptEvent, so a failed verification leaves
        // nothing but the log line.
        try {
            IapBridge.getInstance().verifyAndTrackPurchase(amount, currencyCode, productId, orderId,
                    receiptData, appId, appName);
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: verifyAndTrackPurchase: exception: " + e.getMessage());
        }
    }

    @Override
    public int getExperimentChosenVariant(String abTestName) {
        // Unlike the guarded methods this has no try/catch, so an exception from ExperimentManager
        // reaches the bridge caller; the same holds for the other unguarded forwards.
        return ExperimentManager.getInstance().getChosenVariant(abTestName);
    }

    @Override
    public String getRuntimeData(String key) {
        return Runtimes.getInstance().getRuntimeData(key);
    }

    @Override
    public void updateInPendingTracking(String trackings) {
        TrackerController.getInstance().updateInPendingTracking(trackings);
    }

    @Override
    public void sendMainContentVariantUserStatus(boolean isVariantUser) {
        MainContent.getInstance().sendMainContentVariantUserStatus(isVariantUser);
    }

    @Override
    public void sendMainContentLevelAsString(String level) {
        MainContent.getInstance().sendMainContentLevelAsString(level);
    }

    @Override
    public void forceCloseAdDone() {
        // Only records that the event happened; whatever reads forceCloseDone decides what
        // follows.
        forceCloseDone = true;
    }

    @Override
    public void sendMireVikSDKInitCallbackToUnity() {
        try {
            // If completeRemainingInit throws, the error is logged and nothing here runs it again.
            SdkManager.getInstance().completeRemainingInit();
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: sendMireVikSDKInitCallbackToUnity: Exception: " + e);
        }
    }

    @Override
    public CompletableFuture<Void> kickRuntimesLoader() {
        // Both getInstance calls and initialise sit inside the try, so a synchronous throw from
        // any of them is caught; a failure that happens later inside the returned future is not
        // handled here.
        try {
            return Runtimes.getInstance().initialise(SdkManager.getInstance().appActivity);
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: kickRuntimesLoader: Exception: " + e);
        }
        // Reached only after a caught exception; returning an already-completed future instead of
        // null lets a caller that chains on or joins it carry on at once.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> kickExperimentsLoader() {
        try {
            return ExperimentManager.getInstance().initialise(SdkManager.getInstance().appActivity);
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: kickExperimentsLoader: Exception: " + e);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> kickLegacyHistoricLoader() {
        try {
            // Same fallback pattern as kickRuntimesLoader, applied to HistoricData.
            return HistoricData.getInstance().initialise(SdkManager.getInstance().appActivity);
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: kickLegacyHistoricLoader: Exception: " + e);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean runtimesLoadFailed() {
        try {
            // Reads the public dataLoadFailed field directly; returning false on an exception
            // means a broken lookup is reported as a successful load.
            return Runtimes.getInstance().dataLoadFailed;
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: runtimesLoadFailed: Exception: " + e);
        }
        return false;
    }

    @Override
    public boolean experimentsLoadFailed() {
        try {
            return ExperimentManager.getInstance().dataLoadFailed;
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: experimentsLoadFailed: Exception: " + e);
        }
        return false;
    }

    @Override
    public boolean legacyHistoricLoadFailed() {
        try {
            return HistoricData.getInstance().dataLoadFailed;
        } catch (Exception e) {
            Log.e(Constants.LogTag, "CommonSdkHandler: legacyHistoricLoadFailed: Exception: " + e);
        }
        return false;
    }

}
