/*
 * Owns the single MediationBridge and gates most ad operations behind a static initDone flag.
 * getInstance creates the singleton on first use, and its constructor creates the bridge.
 * initialiseMediationSDK must run first with a non-null activity, callbacks and config, and
 * initDone becomes true only if initialiseSDKs returns normally. Until then, availability and show
 * calls return false and the lifecycle and consent calls do nothing. Exceptions are logged and
 * turned into false or a no-op, but Errors are not caught here.
 */
package com.ads.sdk.ads;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.ads.mediation.MediationBridge;

import org.json.JSONObject;

public class Mediation {

    private static Mediation mediation = null;
    /**
     * Set to true only after a successful initialiseSDKs call. Nothing in this class sets it back
     * to false.
     */
    private static boolean initDone = false;
    /**
     * Created once in the constructor, so every getMediationBridgeInstance call returns the same
     * bridge.
     */
    private final MediationBridge mediationBridge;

    private Mediation() {
        mediationBridge = new MediationBridge();
    }

    public static Mediation getInstance() {
        if (mediation == null) {
            mediation = new Mediation();
        }
        return mediation;
    }

    public MediationBridge getMediationBridgeInstance() {
        return mediationBridge;
    }

    public boolean getInitDone() {
        return initDone;
    }

    public void initialiseMediationSDK(Activity activity, MediationCallbacks mediationCallbacks, JSONObject jsonObject) {
        // Any null argument returns silently, leaves initDone false, and gives the caller no sign
        // of failure.
        if (activity == null || mediationCallbacks == null || jsonObject == null) return;
        try {
            mediationBridge.initialiseSDKs(activity, mediationCallbacks, jsonObject);
            // Reached only when initialiseSDKs does not throw. A thrown exception leaves initDone
            // false, so every gated call below keeps returning early.
            initDone = true;
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in initialiseMediationSDK: " + exception.getMessage());
        }
    }

    /**
     * Not gated by initDone, so the debugger request reaches the bridge even before
     * initialisation.
     */
    public void showMediationDebugger() {
        try {
            mediationBridge.showMediationDebugger();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in showMediationDebugger: " + exception.getMessage());
        }
    }

    public void onResume(Activity activity) {
        if (!initDone || activity == null) return;
        try {
            // The mediation bridge resumes before AdjustBridge. Because both calls share one try
            // block, an exception from the bridge skips AdjustBridge.onResume.
            mediationBridge.onResume(activity);
            AdjustBridge.getInstance().onResume(activity);
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in onResume: " + exception.getMessage());
        }
    }

    public void onPause(Activity activity) {
        if (!initDone || activity == null) return;
        try {
            // As in onResume, an exception from the bridge skips AdjustBridge.onPause.
            mediationBridge.onPause(activity);
            AdjustBridge.getInstance().onPause(activity);
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in onPause: " + exception.getMessage());
        }
    }

    public boolean showBannerAd() {
        // False is returned both before initialisation and after a caught exception, so it does
        // not say which of the two happened.
        if (!initDone) return false;
        try {
            return mediationBridge.showBannerAd();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in showBannerAd: " + exception.getMessage());
        }
        // Reached only after an exception was caught above.
        return false;
    }

    public boolean hideBannerAd() {
        if (!initDone) return false;
        try {
            return mediationBridge.hideBannerAd();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in hideBannerAd: " + exception.getMessage());
        }
        return false;
    }

    public boolean isInterstitialAdAvailable() {
        if (!initDone) return false;
        try {
            return mediationBridge.isInterstitialAdAvailable();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in isInterstitialAdAvailable: " + exception.getMessage());
        }
        return false;
    }

    public boolean showInterstitialAd() {
        if (!initDone) return false;
        try {
            return mediationBridge.showInterstitialAd();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in showInterstitialAd: " + exception.getMessage());
        }
        return false;
    }

    public boolean isRewardedVideoAdAvailable() {
        if (!initDone) return false;
        try {
            return mediationBridge.isRewardedVideoAdAvailable();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in isRewardedVideoAdAvailable: " + exception.getMessage());
        }
        return false;
    }

    public boolean showRewardedVideoAd() {
        if (!initDone) return false;
        try {
            return mediationBridge.showRewardedVideoAd();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in showRewardedVideoAd: " + exception.getMessage());
        }
        return false;
    }

    public boolean isAppOpenAdAvailable() {
        if (!initDone) return false;
        try {
            return mediationBridge.isAppOpenAdAvailable();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in isAppOpenAdAvailable: " + exception.getMessage());
        }
        return false;
    }

    public boolean showAppOpenAd() {
        if (!initDone) return false;
        try {
            return mediationBridge.showAppOpenAd();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in showAppOpenAd: " + exception.getMessage());
        }
        return false;
    }

    /**
     * Before initialisation this reports that no consent dialog is needed, even if one would be
     * required later.
     */
    public boolean shouldShowGDPRConsentDialog() {
        if (!initDone) return false;
        try {
            return mediationBridge.shouldShowGDPRConsentDialog();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in shouldShowGDPRConsentDialog: " + exception.getMessage());
        }
        return false;
    }

    public void showGDPRConsentDialog() {
        if (!initDone) return;
        try {
            mediationBridge.showGDPRConsentDialog();
        }
        catch (Exception exception) {
            Log.e("MireVikSDK", "Mediation: exception in showGDPRConsentDialog: " + exception.getMessage());
        }
    }
}
