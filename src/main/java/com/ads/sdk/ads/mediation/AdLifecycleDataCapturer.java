/*
 * Static helpers that turn each ad lifecycle event from the mediation layer into a call on the
 * shared Ads.INSTANCE tracker. Load and view events build a fresh data object from the event's
 * arguments plus snapshots read from the MediationBridge returned by Mediation.getInstance(), then
 * pass it along with the unit's SdkAdUnit. Simpler events forward only the SdkAdUnit and any
 * scalar values. The class keeps no state between calls.
 */
package com.ads.sdk.ads.mediation;

import androidx.annotation.NonNull;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.mediation.features.adCaching.AdCaching;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.mirevik.common.core.ads.Ads;
import com.mirevik.common.core.ads.model.SdkAdUnit;
import com.mirevik.common.core.ads.model.SdkAdUnitLoadData;
import com.mirevik.common.core.ads.model.SdkAdUnitRequestData;
import com.mirevik.common.core.ads.model.SdkAdUnitViewData;
import com.mirevik.common.core.ads.model.SdkAdUnitViewRequestData;

public class AdLifecycleDataCapturer {

    /**
     * The only method that takes a raw SdkAdUnit instead of a MediationAdUnit; it passes the
     * identifiers through unchanged.
     */
    public static void captureDataOnAdUnitCreation(@NonNull SdkAdUnit sdkAdUnit, @NonNull String mediatorId, @NonNull String adUnitId, @NonNull String mediationAdType) {
        Ads.INSTANCE.onAdUnitCreation(sdkAdUnit, mediatorId, adUnitId, mediationAdType);
    }

    /**
     * floorLimit is stored as the load bucket. The request data mixes caller-supplied floor
     * settings with bridge counts and unit lists read at call time.
     */
    public static void captureDataOnLoadRequest(@NonNull MediationAdUnit mediationAdUnit, int loadRetry, double ceilCpm, double floorCpm, boolean floorSent, double floorMultiplier1, double floorMultiplier2, int floorLimit) {
        MediationBridge mediationBridge = Mediation.getInstance().getMediationBridgeInstance();
        SdkAdUnitRequestData sdkAdUnitRequestData = new SdkAdUnitRequestData();
        sdkAdUnitRequestData.setRetryCount(loadRetry);
        sdkAdUnitRequestData.setCeilCpm(ceilCpm);
        sdkAdUnitRequestData.setFloorCpm(floorCpm);
        sdkAdUnitRequestData.setFloorSent(floorSent);
        sdkAdUnitRequestData.setFloorMult1(floorMultiplier1);
        sdkAdUnitRequestData.setFloorMult2(floorMultiplier2);
        sdkAdUnitRequestData.setLoadBucket(floorLimit);
        // Loaded counts and unit lists cover both the It and Rv ad types on every request,
        // whichever type this unit belongs to.
        sdkAdUnitRequestData.setNumItAdsLoaded(mediationBridge.getNumAdsLoadedForItAdType());
        sdkAdUnitRequestData.setNumRvAdsLoaded(mediationBridge.getNumAdsLoadedForRvAdType());
        sdkAdUnitRequestData.setItAdTypeAdUnits(mediationBridge.getItAdTypeSdkAdUnits());
        sdkAdUnitRequestData.setRvAdTypeAdUnits(mediationBridge.getRvAdTypeSdkAdUnits());
        Ads.INSTANCE.onAdRequest(mediationAdUnit.getSdkAdUnit(), sdkAdUnitRequestData);
    }

    /**
     * rev is a boxed Double, so it may be null and is stored as given. This differs from
     * captureDataOnAdRevPaid, which takes a primitive.
     */
    public static void captureDataOnLoadSuccessResponse(@NonNull MediationAdUnit mediationAdUnit, Double rev, @NonNull String network, String creativeId, boolean willTriggerDestroyLogic) {
        MediationBridge mediationBridge = Mediation.getInstance().getMediationBridgeInstance();
        SdkAdUnitLoadData sdkAdUnitLoadData = new SdkAdUnitLoadData();
        sdkAdUnitLoadData.setLoaded(true);
        sdkAdUnitLoadData.setRev(rev);
        sdkAdUnitLoadData.setNetwork(network);
        // A null creative id is stored as an empty string, so cid is never null on a successful
        // load.
        sdkAdUnitLoadData.setCid(creativeId == null ? "" : creativeId);
        // The rank is turned into a string by concatenating it with an empty string, so rank 2
        // becomes "2".
        sdkAdUnitLoadData.setLoadedRankInAdType(mediationBridge.getRankOfAdInAdType(mediationAdUnit) + "");
        // Joins the It and Rv placement ranks with an underscore, so ranks 1 and 3 give "1_3". The
        // failure path uses the same shape.
        sdkAdUnitLoadData.setLoadedRankInAdPlacement(mediationBridge.getRankOfAdInItAdPlacement(mediationAdUnit) + "_" + mediationBridge.getRankOfAdInRvAdPlacement(mediationAdUnit) + "");
        // The boolean is stored as the text "true" or "false".
        sdkAdUnitLoadData.setWillDestroyLogicTrigger(willTriggerDestroyLogic + "");
        sdkAdUnitLoadData.setItAdTypeAdUnits(mediationBridge.getItAdTypeSdkAdUnits());
        sdkAdUnitLoadData.setRvAdTypeAdUnits(mediationBridge.getRvAdTypeSdkAdUnits());
        Ads.INSTANCE.onAdLoadResponse(mediationAdUnit.getSdkAdUnit(), sdkAdUnitLoadData);
    }

    /**
     * Failure records sentinel ranks in the same string shapes as success ("-1" and "-1_-1") and a
     * fixed "false" destroy flag. Rev, network and cid are left unset.
     */
    public static void captureDataOnLoadFailResponse(@NonNull MediationAdUnit mediationAdUnit, @NonNull String error, int code) {
        MediationBridge mediationBridge = Mediation.getInstance().getMediationBridgeInstance();
        SdkAdUnitLoadData sdkAdUnitLoadData = new SdkAdUnitLoadData();
        sdkAdUnitLoadData.setLoaded(false);
        sdkAdUnitLoadData.setErrorMsg(error);
        // The numeric code is stored as text, so 404 becomes "404".
        sdkAdUnitLoadData.setErrorCode(code + "");
        sdkAdUnitLoadData.setLoadedRankInAdType("-1");
        sdkAdUnitLoadData.setLoadedRankInAdPlacement("-1_-1");
        sdkAdUnitLoadData.setWillDestroyLogicTrigger("false");
        sdkAdUnitLoadData.setItAdTypeAdUnits(mediationBridge.getItAdTypeSdkAdUnits());
        sdkAdUnitLoadData.setRvAdTypeAdUnits(mediationBridge.getRvAdTypeSdkAdUnits());
        Ads.INSTANCE.onAdLoadResponse(mediationAdUnit.getSdkAdUnit(), sdkAdUnitLoadData);
    }

    /**
     * Unlike the load methods, view events snapshot placement unit lists instead of ad type lists.
     * floorMultiplier is recorded as the show multiplier.
     */
    public static void captureDataOnViewRequest(@NonNull MediationAdUnit mediationAdUnit, double floorMultiplier, String mediationAdPlacement) {
        MediationBridge mediationBridge = Mediation.getInstance().getMediationBridgeInstance();
        SdkAdUnitViewRequestData sdkAdUnitViewRequestData = new SdkAdUnitViewRequestData();
        sdkAdUnitViewRequestData.setShowMultiplier(floorMultiplier);
        sdkAdUnitViewRequestData.setPlacement(mediationAdPlacement);
        sdkAdUnitViewRequestData.setItAdPlacementAdUnits(mediationBridge.getItAdPlacementSdkAdUnits());
        sdkAdUnitViewRequestData.setRvAdPlacementAdUnits(mediationBridge.getRvAdPlacementSdkAdUnits());
        Ads.INSTANCE.onAdViewRequest(mediationAdUnit.getSdkAdUnit(), sdkAdUnitViewRequestData);
    }

    public static void captureDataOnViewSuccess(@NonNull MediationAdUnit mediationAdUnit) {
        MediationBridge mediationBridge = Mediation.getInstance().getMediationBridgeInstance();
        SdkAdUnitViewData sdkAdUnitViewData = new SdkAdUnitViewData();
        // The destroy flag is read from the AdCaching singleton when the view succeeds, not passed
        // in by the caller.
        sdkAdUnitViewData.setWillDestroyLogicTrigger(AdCaching.getInstance().shouldTriggerDestroyLogicPostAdClose() + "");
        sdkAdUnitViewData.setItAdPlacementAdUnits(mediationBridge.getItAdPlacementSdkAdUnits());
        sdkAdUnitViewData.setRvAdPlacementAdUnits(mediationBridge.getRvAdPlacementSdkAdUnits());
        Ads.INSTANCE.onAdView(mediationAdUnit.getSdkAdUnit(), sdkAdUnitViewData);
    }

    /**
     * View failure, click and close carry no extra data beyond the unit's SdkAdUnit.
     */
    public static void captureDataOnViewFail(@NonNull MediationAdUnit mediationAdUnit) {
        Ads.INSTANCE.onAdViewFail(mediationAdUnit.getSdkAdUnit());
    }

    public static void captureDataOnClick(@NonNull MediationAdUnit mediationAdUnit) {
        Ads.INSTANCE.onAdClick(mediationAdUnit.getSdkAdUnit());
    }

    public static void captureDataOnClose(@NonNull MediationAdUnit mediationAdUnit) {
        Ads.INSTANCE.onAdClose(mediationAdUnit.getSdkAdUnit());
    }

    /**
     * The creative id is forwarded as received, with no null-to-empty conversion as in the load
     * success path.
     */
    public static void captureDataOnCreativeIdGeneration(@NonNull MediationAdUnit mediationAdUnit, @NonNull String creativeId) {
        Ads.INSTANCE.onCreativeIdReceived(mediationAdUnit.getSdkAdUnit(), creativeId);
    }

    /**
     * Revenue, network and revenue type go straight to the tracker without reading the bridge.
     */
    public static void captureDataOnAdRevPaid(@NonNull MediationAdUnit mediationAdUnit, double rev, @NonNull String network, @NonNull String revenueType) {
        Ads.INSTANCE.onAdRevenuePaid(mediationAdUnit.getSdkAdUnit(), rev, network, revenueType);
    }
}
