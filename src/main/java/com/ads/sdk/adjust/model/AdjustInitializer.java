/*
 * Starts the Adjust SDK and collects the identifiers and attribution it reports. initAdjust picks
 * the environment, installs an attribution listener, starts the SDK and then asks Adjust for its
 * own ad id and the Google ad id, both of which arrive through callbacks. The attribution listener
 * copies each attribution field into the common User singleton and queues an "adjust_attribution"
 * tracking record. checkAndFireAdjustIdsTracking sends a single "id_tracking" record once the
 * install timestamp, both ids and attribution data are all available. It is called from the
 * attribution callback, from whichever id callback arrives second, and by any outside caller.
 * onResume and onPause pass the activity lifecycle on to Adjust.
 */
package com.ads.sdk.adjust.model;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.track.TrackerShared;
import com.mirevik.common.client.growth.adjust.AdjustClient;
import com.mirevik.common.core.iap.IapVerificationCore;
import com.mirevik.common.supplemental.Env;
import com.mirevik.common.supplemental.user.User;

import java.util.Arrays;

public class AdjustInitializer {
    private String adjustAdId = "";
    private String googleAdId = "";
    private boolean adjustAdIdFetched = false;
    private boolean googleAdIdFetched = false;
    /**
     * One-shot guard: once true, checkAndFireAdjustIdsTracking never sends again for the life of
     * this object.
     */
    private boolean adjustIdsTrackingFired = false;
    /**
     * Null until the first attribution callback. While it is null, the id record falls back to the
     * attribution values stored on User.
     */
    private AdjustAttribution adjustAttributionData = null;
    /**
     * Becomes true only if Adjust.initSdk returned without throwing.
     */
    private boolean initDone = false;

    public void initAdjust(Activity activity){
        try{
            String appToken = AdjustConstants.getAppToken();
            // Without a valid app token the method returns early, so initDone stays false and no
            // ids are requested.
            if(!Util.isValidString(appToken)){
                Log.e("MireVikSDK", "Adjust: AdjustInitializer: no valid app token for app: "+Constants.CurrentAppName);
                return;
            }

            // The STAGING environment maps to Adjust's sandbox; every other environment maps to
            // production.
            String environment = (com.mirevik.common.supplemental.Constants.INSTANCE.getENV() == Env.STAGING) ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

            AdjustConfig adjustConfig = new AdjustConfig(activity, appToken, environment);
            adjustConfig.setUrlStrategy(Arrays.asList("adjust.net.in", "adjust.com"), true, false);
            adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                    try{
                        Logger.d("MireVikSDK", "Adjust: AdjustInitializer: setOnAttributionChangedListener: "+adjustAttribution.trackerName+" "+adjustAttribution.network+" "+adjustAttribution.campaign+" "+adjustAttribution.jsonResponse);
                        // The attribution is stored before the check below runs, so the id record
                        // uses these fresh values rather than the ones stored on User.
                        adjustAttributionData = adjustAttribution;
                        AdjustClient.INSTANCE.handleInstallDataFromAdjust(adjustAttribution.jsonResponse);
                        // Null attribution fields are replaced with "", so the values stored on
                        // User are never null.
                        User.INSTANCE.setAdjustTrackerToken(adjustAttribution.trackerToken != null? adjustAttribution.trackerToken : "");
                        User.INSTANCE.setAdjustTrackerName(adjustAttribution.trackerName != null? adjustAttribution.trackerName : "");
                        User.INSTANCE.setAdjustNetworkName(adjustAttribution.network != null? adjustAttribution.network : "");
                        User.INSTANCE.setAdjustCampaignName(adjustAttribution.campaign != null? adjustAttribution.campaign : "");
                        User.INSTANCE.setAdjustAdGroup(adjustAttribution.adgroup != null? adjustAttribution.adgroup : "");
                        User.INSTANCE.setAdjustCreative(adjustAttribution.creative != null? adjustAttribution.creative : "");

                        // This fires the id record only if both ids have already arrived and the
                        // install timestamp is known. Otherwise it does nothing.
                        checkAndFireAdjustIdsTracking();

                        TrackerShared shared = new TrackerShared();
                        shared.parent = "adjust_attribution";
                        shared.s1 = adjustAttribution.trackerToken != null? adjustAttribution.trackerToken : "";
                        shared.s2 = adjustAttribution.trackerName != null? adjustAttribution.trackerName : "";
                        shared.s3 = adjustAttribution.network != null? adjustAttribution.network : "";
                        shared.s5 = adjustAttribution.campaign != null? adjustAttribution.campaign : "";
                        shared.s6 = adjustAttribution.adgroup != null? adjustAttribution.adgroup : "";
                        shared.s7 = adjustAttribution.creative != null? adjustAttribution.creative : "";
                        // The attribution record is only queued here. The id-tracking path is the
                        // one that asks for a sync right away.
                        TrackerController.getInstance().updateInPendingTracking(shared.getString());
                    }catch (Exception e){
                        Log.e("MireVikSDK", "Adjust: AdjustInitializer: setOnAttributionChangedListener: exception: "+e);
                    }
                }
            });
            Adjust.initSdk(adjustConfig);
            initDone = true;

            // The IAP verification core is notified only after initSdk has succeeded.
            IapVerificationCore.INSTANCE.onAdjustInitComplete();

            // The two id requests finish in any order. Each callback sets its own flag and runs
            // the check only if the other flag is already set, so the check runs once both are in.
            requestAdjustAdId();
            requestGoogleAdId(activity);

        }catch (Exception e){
            Log.e("MireVikSDK", "Adjust: AdjustInitializer: exception in initAdjust: "+e.getMessage());
        }
    }

    private void requestAdjustAdId() {
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                // The id is stored as received. The check below only tests the fetched flags, not
                // the value.
                adjustAdId = adid;
                adjustAdIdFetched = true;
                if (googleAdIdFetched) {
                    checkAndFireAdjustIdsTracking();
                }
            }
        });
    }

    private void requestGoogleAdId(final Activity activity) {
        Adjust.getGoogleAdId(activity, new OnGoogleAdIdReadListener() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                AdjustInitializer.this.googleAdId = googleAdId;
                googleAdIdFetched = true;
                if (adjustAdIdFetched) {
                    checkAndFireAdjustIdsTracking();
                }
            }
        });
    }

    /**
     * Adjust is told about resume and pause for the session it tracks; the activity argument is
     * not used.
     */
    public void onResume(Activity activity) {
        Adjust.onResume();
    }

    public void onPause(Activity activity) {
        Adjust.onPause();
    }

    public boolean getInitDone(){
        return initDone;
    }

    /**
     * Returns without setting the guard whenever something is missing, so a later call can still
     * send the record.
     */
    public void checkAndFireAdjustIdsTracking() {
        if (!adjustIdsTrackingFired) {
            try{
                long installTimestamp = com.ads.sdk.supplemental.user.User.getInstance().userData.installTimestamp;
                // A zero install timestamp counts as not yet known. For example, with both ids
                // fetched but a timestamp of 0, nothing happens until a later call.
                if (installTimestamp != 0 && adjustAdIdFetched && googleAdIdFetched) {
                    String network = "";
                    String campaign = "";
                    String adgroup = "";
                    String creative = "";
                    if (adjustAttributionData != null) {
                        network = adjustAttributionData.network != null? adjustAttributionData.network : "";
                        campaign = adjustAttributionData.campaign != null? adjustAttributionData.campaign : "";
                        adgroup = adjustAttributionData.adgroup != null? adjustAttributionData.adgroup : "";
                        creative = adjustAttributionData.creative != null? adjustAttributionData.creative : "";
                    } else {
                        // With no live attribution, the stored User values are used only after
                        // User has finished loading. Before that the method returns and waits for
                        // a later call.
                        if (!User.INSTANCE.getLoadDataDone()) {
                            return;
                        }
                        network = User.INSTANCE.getAdjustNetworkName();
                        campaign = User.INSTANCE.getAdjustCampaignName();
                        adgroup = User.INSTANCE.getAdjustAdGroup();
                        creative = User.INSTANCE.getAdjustCreative();
                    }
                    // The guard is set before the record is built. If building or queueing then
                    // throws, the record is never retried.
                    if (!adjustIdsTrackingFired) {
                        adjustIdsTrackingFired = true;
                        TrackerShared shared = new TrackerShared();
                        shared.parent = "id_tracking";
                        // The timestamp is sent as decimal text, so 1700000000 becomes
                        // "1700000000".
                        shared.s1 = "" + installTimestamp;
                        shared.s2 = adjustAdId;
                        shared.s3 = googleAdId;
                        shared.s5 = network;
                        shared.s6 = campaign;
                        shared.s7 = adgroup;
                        shared.s8 = creative;
                        shared.s9 = com.ads.sdk.supplemental.user.User.getInstance().userData.isPayer? "true" : "false";
                        shared.s10 = Constants.SdkVersion;
                        shared.s11 = User.INSTANCE.getFirebaseAppInstanceId();
                        shared.s12 = User.INSTANCE.isReInstallUser()? "true" : "false";
                        shared.s13 = "" + User.INSTANCE.getAdjustInstallTimestamp();
                        TrackerController.getInstance().updateInPendingTracking(shared.getString());
                        // Unlike the attribution record, this one is followed by an immediate
                        // request to sync the pending queue.
                        TrackerController.getInstance().syncPendingTrackingToServer(true);
                    }
                }
            }catch (Exception e){
                Log.e("MireVikSDK", "MireVikSDK: Native: AdjustInitializer: checkAndFireAdjustIdsTracking: exception: " + e);
            }
        }
    }

}
