/*
 * Coordinates start-up and the lifecycle of the game-facing SDK through a lazily created singleton
 * that the host activity drives. initialiseManager must run first. It stores the activity and
 * callbacks, registers the bridges, starts the tickers, sets up third-party tracking, parses the
 * game config, then starts the shared core and, last, the preference, user and tracking managers.
 * completeRemainingInit and initConfigDependentFeatures run later and push pipe-separated payloads
 * to the game through GameCallbacksManager. onResume and onPause bracket a session so that onPause
 * can compute its length and persist user, feature and historic data.
 */
package com.ads.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.ads.AdsBridge;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.model.trackings.AdsTracker;
import com.ads.sdk.facebook.FacebookManager;
import com.ads.sdk.firebase.FirebaseManager;
import com.ads.sdk.impl.FeatureController;
import com.ads.sdk.supplemental.CommonSdkHandler;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.GameCallbacks;
import com.ads.sdk.supplemental.GameCallbacksManager;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.diskIOManager.SharedPreference;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.user.User;
import com.mirevik.common.Main;
import com.mirevik.common.supplemental.GameConfigParser;
import com.mirevik.common.supplemental.UtilAndroid;

public class SdkManager {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile SdkManager sdkManager;
    /**
     * Set by initialiseManager and read later by completeRemainingInit and the init payload, so it
     * stays null if initialiseManager never received an activity.
     */
    public volatile Activity appActivity;
    public boolean isAppPaused = false;
    /**
     * Both timestamps come from Util.getCurrentTimeStamp and start at 0; onPause subtracts the
     * resume time from the pause time to get the session length.
     */
    private long appResumeTime = 0;
    private long appPauseTime = 0;
    public GameCallbacks gameCallbacks;
    /**
     * Limits the fresh-install tracking-fractions callback to one firing per instance, even when
     * initConfigDependentFeatures runs again.
     */
    private boolean freshInstallFlowFiredThisSession = false;

    private SdkManager() {}

    /**
     * The unlocked check avoids synchronising on every call, and the locked re-check stops two
     * threads that both saw null from each creating an instance.
     */
    public static SdkManager getInstance() {
        if (null == sdkManager) {
            synchronized (SdkManager.class) {
                if (null == sdkManager) {
                    sdkManager = new SdkManager();
                }
            }
        }
        return sdkManager;
    }

    /**
     * A null activity returns at once and leaves every field and manager untouched. The order
     * matters: the config is parsed before initialiseKMP, and SharedPreference is initialised
     * before User and TrackerController. A null gameConfig is logged as length -1.
     */
    public void initialiseManager(Activity activity, GameCallbacks callbacks, String sdkVersion, String gameConfig) {
        if (null == activity) {
            return;
        }

        // Taken before any setup work, so the ad-tracking session start marks when this call
        // began.
        long appOpenTime = Util.getCurrentTimeStamp();
        appActivity = activity;
        UtilAndroid.INSTANCE.setActivity(activity);
        Logger.d("MireVikSDK", "[INIT] SdkManager: initialiseManager: entry: sdkVersion=" + sdkVersion + " configLen=" + (gameConfig != null ? gameConfig.length() : -1));
        gameCallbacks = callbacks;
        Constants.SdkVersion = sdkVersion;
        Constants.CurrentAppName = Util.getApplicationPackageName(activity);
        AdsTracker.getInstance().setSessionStartTimestamp(appOpenTime);
        // 1) Register the Java->KMP bridge.
        CommonSdkHandler.getInstance().setupBridge();

        AdsBridge.setupBridge();
        Logger.d("MireVikSDK", "[INIT] SdkManager: initialiseManager: Java->KMP bridge registered");

        // Start the SDK-side ticker.
        Util.startTicker();

        // Start the KMP-side shared util ticker.
        com.mirevik.common.supplemental.Util.INSTANCE.startTicker();

        // 2) Init third-party SDKs.
        AdjustBridge.getInstance().initAdjust(activity);
        FacebookManager.getInstance().init();

        // 3) Parse the game config before KMP init.
        GameConfigParser.INSTANCE.parseGameConfig(gameConfig);

        // 4) Initialise KMP.
        Main.INSTANCE.initialiseKMP();

        // 5) Initialise the remaining managers.
        SharedPreference.getInstance().init(activity);
        User.getInstance().initialise(activity);
        TrackerController.getInstance().initialise(activity);
    }

    /**
     * Each step has its own try/catch, so a failure in one step is logged and the later steps
     * still run. Experiment allocation reads appActivity, so initialiseManager should have run
     * first.
     */
    public void completeRemainingInit() {
        Logger.d("MireVikSDK", "[INIT] SdkManager: completeRemainingInit: entry");
        try {
            ExperimentManager.getInstance().performHardcodedExperimentsAllocations(appActivity);
        } catch (Exception ex) {
            Log.e("MireVikSDK", "SdkManager: completeRemainingInit: performHardcodedExperimentsAllocations: Exception: " + ex);
        }
        try {
            FeatureController.getInstance().init();
        } catch (Exception ex) {
            Log.e("MireVikSDK", "SdkManager: completeRemainingInit: FeatureController.init: Exception: " + ex);
        }
        try {
            sendMireVikSDKInitCallbackToUnity();
        } catch (Exception ex) {
            Log.e("MireVikSDK", "SdkManager: completeRemainingInit: sendMireVikSDKInitCallbackToUnity: Exception: " + ex);
        }
        try {
            FirebaseManager.getInstance().fetchFirebaseAppInstanceId();
        } catch (Exception ex) {
            Log.e("MireVikSDK", "SdkManager: completeRemainingInit: fetchFirebaseAppInstanceId: Exception: " + ex);
        }
    }

    /**
     * Proceeds only once both the Runtimes and the ExperimentManager download flags are true.
     * Every call after that point repeats the core setup and FeatureController.init, and only the
     * fresh-install callback is guarded against repeats.
     */
    public void initConfigDependentFeatures() {
        if (Runtimes.getInstance().downloaded.get() && ExperimentManager.getInstance().downloaded.get()) {
            Main.INSTANCE.initialiseConfigDependentFeaturesAndroidKMP();
            // Leaderboard and puzzle master need the experiments and runtimes just downloaded.
            FeatureController.getInstance().init();
            if (User.getInstance().isFreshInstall() && !freshInstallFlowFiredThisSession) {
                freshInstallFlowFiredThisSession = true;
                try {
                    if (null != gameCallbacks) {
                        // Joins the user's tracking fraction and the game_tracking_fractions
                        // runtime data with one pipe; for example, fraction F and runtime data R
                        // give "F|R".
                        String trackingFractionsPayload = User.getInstance().userData.trackingFraction + "|"
                                + Runtimes.getInstance().getRuntimeDataForGame("game_tracking_fractions");
                        GameCallbacksManager.forwardUnityEvent(() -> gameCallbacks.onGameTrackingFractionsReceived(trackingFractionsPayload));
                    }
                } catch (Exception ex) {
                    Log.e("MireVikSDK", "SdkManager: initConfigDependentFeatures: Exception: " + ex);
                }
            }
        }
    }

    /**
     * Builds an eleven-field payload: game id, a literal 0, user id, company name, build number,
     * country code, calendar day, UTC offset in seconds, tracking fraction, the
     * game_tracking_fractions runtime data and the chosen variants of the hard-coded experiments.
     * A null value turns into the text "null" through string concatenation.
     */
    private void sendMireVikSDKInitCallbackToUnity() {
        if (null == gameCallbacks) {
            Log.e("MireVikSDK", "SdkManager: sendMireVikSDKInitCallbackToUnity: gameCallbacks is null, cannot dispatch init callback");
            return;
        }
        try {
            String gameId = "" + Constants.GetGameId();
            String userId = User.getInstance().userData.userId;
            String companyName = Constants.GetCompanyName();
            String appVersion = "" + Util.getBuildNumber(appActivity);
            String countryCode = User.getInstance().userData.countryCode;
            String calendarDay = "" + User.getInstance().userData.calendarDay;
            String utcOffset = "" + Util.getUTCOffsetInSeconds();
            String trackingFraction = "" + User.getInstance().userData.trackingFraction;

            // Pipe-separated init payload parsed by Unity.
            String initPayload = gameId + "|0|" + userId + "|" + companyName + "|" + appVersion + "|" + countryCode + "|" + calendarDay + "|" + utcOffset + "|" + trackingFraction + "|"
                    + Runtimes.getInstance().getRuntimeDataForGame("game_tracking_fractions") + "|"
                    + com.mirevik.common.supplemental.experiment.ExperimentManager.INSTANCE.getChosenVariantsForAllHardCodedExperiments();

            // Splitting with limit -1 keeps trailing empty fields, so the count is 11 whenever no
            // field itself contains a pipe.
            Logger.d("MireVikSDK", "[INIT] SdkManager: sendMireVikSDKInitCallbackToUnity: configLen=" + initPayload.length() + " pipeTokens=" + initPayload.split("\\|", -1).length);
            GameCallbacksManager.forwardUnityEvent(() -> gameCallbacks.onMireVikSDKInitialized(initPayload));
        } catch (Exception ex) {
            Log.e("MireVikSDK", "SdkManager: sendMireVikSDKInitCallbackToUnity: Exception: " + ex);
        }
    }

    /**
     * Records the resume time that onPause later uses, then resumes the shared core and mediation.
     */
    public void onResume(Activity activity) {
        if (null == activity) {
            return;
        }

        long appResumeTimestamp = Util.getCurrentTimeStamp();
        this.isAppPaused = false;
        appResumeTime = appResumeTimestamp;
        Main.INSTANCE.onResume();
        Mediation.getInstance().onResume(activity);
    }

    /**
     * Pending tracking is synced before any timing or saving. A session length is recorded only
     * when the pause time is strictly later than the resume time; for example, resuming at 1000
     * and pausing at 61000 passes 60000 to both HistoricData and AdsTracker.
     */
    public void onPause(Activity activity) {
        if (null == activity) {
            return;
        }

        TrackerController.getInstance().syncPendingTrackingToServer(true);
        long appPauseTimestamp = Util.getCurrentTimeStamp();
        this.isAppPaused = true;
        appPauseTime = appPauseTimestamp;
        AdsTracker.getInstance().setSessionEndTimestamp(appPauseTimestamp);

        if (appPauseTime > appResumeTime) {
            HistoricData.getInstance().updateSessionTime((int)(appPauseTime - appResumeTime));
            AdsTracker.getInstance().setInGameSessionTime((int)(appPauseTime - appResumeTime));
        }

        // User, feature and historic data are saved after the core and mediation have paused.
        Main.INSTANCE.onPause();
        Mediation.getInstance().onPause(activity);
        User.getInstance().saveData(activity);
        FeatureController.getInstance().onPause();
        HistoricData.getInstance().saveData(activity);
    }

    /**
     * Passes the activity result on unchanged so the Facebook login flow can finish.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookManager.getInstance().handleOnActivityResult(requestCode, resultCode, data);
    }
}
