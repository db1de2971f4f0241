/*
 * Lets the AdsJava/AdsAndroid layer query and control mediated ads through one lazily created
 * singleton, which setupBridge registers with AdsAndroid. Each override gets Mediation's single
 * MediationBridge and delegates to it. Calls that take a network ad unit name first resolve it to
 * a MediationAdUnit, and a name that does not resolve ends the call early. Every override catches
 * any Throwable, logs it under the "MireVikSDK" tag and returns a neutral value (false, 0, an
 * empty list or null), so failures never reach the caller. None of these calls checks Mediation's
 * initDone flag, so they reach the bridge even before initialiseMediationSDK has succeeded.
 */
package com.ads.sdk.ads;

import android.util.Log;

import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.mirevik.common.core.ads.AdsAndroid;
import com.mirevik.common.core.ads.AdsJava;
import com.mirevik.common.core.ads.adCaching.AdCachingAdUnitSnapshot;

import java.util.Collections;
import java.util.List;

/**
 * Forwards AdsJava calls to the mediation implementation.
 *
 * setupBridge() registers this instance with AdsAndroid.
 */
public class AdsBridge extends AdsJava {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AdsBridge instance;

    /**
     * Private so that getInstance is the only way to create an instance.
     */
    private AdsBridge() {}

    public static AdsBridge getInstance() {
        // The first check skips the lock once the instance exists. The second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (AdsBridge.class) {
                if (instance == null) {
                    instance = new AdsBridge();
                }
            }
        }
        return instance;
    }

    /**
     * Every call registers the same singleton, so repeated calls hand AdsAndroid the same object.
     * A failure during registration is only logged, and the caller is not told about it.
     */
    public static void setupBridge() {
        try {
            AdsAndroid.INSTANCE.setBridge(getInstance());
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: setupBridge: exception: " + t.getMessage());
        }
    }

    @Override
    public boolean destroyAd(String networkAdUnitName) {
        try {
            MediationBridge bridge = Mediation.getInstance().getMediationBridgeInstance();
            MediationAdUnit adUnit = bridge.getAdUnitForAdUnitName(networkAdUnitName);
            // The && short-circuits, so bridge.destroyAd runs only when the name resolves. An
            // unknown name returns false without calling the bridge.
            return adUnit != null && bridge.destroyAd(adUnit);
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: destroyAd: exception: " + t.getMessage());
            return false;
        }
    }

    @Override
    public double getMaxLoadedCpmForItPlacement() {
        try {
            return Mediation.getInstance().getMediationBridgeInstance().getMaxLoadedCpmForItPlacement();
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: getMaxLoadedCpmForItPlacement: exception: " + t.getMessage());
            // A failure reads as a CPM of 0.0, the same value the bridge would report if nothing
            // were loaded at that price.
            return 0.0;
        }
    }

    @Override
    public boolean isItAdTypeLoaded(String networkAdUnitName) {
        try {
            MediationBridge bridge = Mediation.getInstance().getMediationBridgeInstance();
            MediationAdUnit adUnit = bridge.getAdUnitForAdUnitName(networkAdUnitName);
            return adUnit != null && bridge.isItAdTypeLoaded(adUnit);
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: isItAdTypeLoaded: exception: " + t.getMessage());
            return false;
        }
    }

    @Override
    public boolean isRvAdTypeLoaded(String networkAdUnitName) {
        try {
            MediationBridge bridge = Mediation.getInstance().getMediationBridgeInstance();
            MediationAdUnit adUnit = bridge.getAdUnitForAdUnitName(networkAdUnitName);
            return adUnit != null && bridge.isRvAdTypeLoaded(adUnit);
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: isRvAdTypeLoaded: exception: " + t.getMessage());
            return false;
        }
    }

    @Override
    public int getNumAdsLoadedForItAdType() {
        try {
            return Mediation.getInstance().getMediationBridgeInstance().getNumAdsLoadedForItAdType();
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: getNumAdsLoadedForItAdType: exception: " + t.getMessage());
            return 0;
        }
    }

    @Override
    public int getNumAdsLoadedForRvAdType() {
        try {
            return Mediation.getInstance().getMediationBridgeInstance().getNumAdsLoadedForRvAdType();
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: getNumAdsLoadedForRvAdType: exception: " + t.getMessage());
            return 0;
        }
    }

    @Override
    public List<String> getSortedAdUnitNamesForItAdPlacement() {
        try {
            List<String> names = Mediation.getInstance().getMediationBridgeInstance().getSortedAdUnitNamesForItAdPlacement();
            // A null result from the bridge becomes an immutable empty list, so callers can
            // iterate without a null check but cannot add to the result.
            return names != null ? names : Collections.<String>emptyList();
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: getSortedAdUnitNamesForItAdPlacement: exception: " + t.getMessage());
            return Collections.emptyList();
        }
    }

    @Override
    public List<String> getItAdTypeAdUnitNames() {
        try {
            List<String> names = Mediation.getInstance().getMediationBridgeInstance().getItAdTypeAdUnitNames();
            return names != null ? names : Collections.<String>emptyList();
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: getItAdTypeAdUnitNames: exception: " + t.getMessage());
            return Collections.emptyList();
        }
    }

    @Override
    public List<String> getRvAdTypeAdUnitNames() {
        try {
            List<String> names = Mediation.getInstance().getMediationBridgeInstance().getRvAdTypeAdUnitNames();
            return names != null ? names : Collections.<String>emptyList();
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: getRvAdTypeAdUnitNames: exception: " + t.getMessage());
            return Collections.emptyList();
        }
    }

    @Override
    public AdCachingAdUnitSnapshot getAdUnitInfo(String networkAdUnitName) {
        try {
            MediationBridge bridge = Mediation.getInstance().getMediationBridgeInstance();
            MediationAdUnit adUnit = bridge.getAdUnitForAdUnitName(networkAdUnitName);
            // An unknown name returns null rather than a snapshot. The catch below also returns
            // null, so null can mean either an unknown name or an error.
            if (adUnit == null) return null;

            String mediationAdType = adUnit.getMediationAdType();
            // The loaded state depends on the ad type string. "interstitial" asks
            // isItAdTypeLoaded, "rewarded_video" asks isRvAdTypeLoaded, and any other type, such
            // as "banner" or null, gives false. Calling equals on the literal keeps a null type
            // from throwing.
            boolean loaded = "interstitial".equals(mediationAdType)
                    ? bridge.isItAdTypeLoaded(adUnit)
                    : ("rewarded_video".equals(mediationAdType)
                            ? bridge.isRvAdTypeLoaded(adUnit)
                            : false);

            String adUnitName = adUnit.getAdUnitName();
            String adUnitId = adUnit.getAdUnitId();
            double cpm = adUnit.getCpm();
            String networkName = adUnit.getNetworkName();
            long loadTime = adUnit.getAdLoadTime();

            // Null strings are replaced with "", so the snapshot never holds a null string. cpm
            // and loadTime pass through unchanged.
            return new AdCachingAdUnitSnapshot(
                    adUnitName != null ? adUnitName : "",
                    adUnitId != null ? adUnitId : "",
                    loaded,
                    cpm,
                    mediationAdType != null ? mediationAdType : "",
                    networkName != null ? networkName : "",
                    loadTime);
        } catch (Throwable t) {
            Log.e("MireVikSDK", "AdsBridge: getAdUnitInfo: exception: " + t.getMessage());
            return null;
        }
    }
}
