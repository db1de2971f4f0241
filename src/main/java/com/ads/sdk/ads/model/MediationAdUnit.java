/*
 * Holds the mutable state of one mediated ad unit: its identifiers and ad types, load and
 * scheduling flags, retry count, revenue and the CPM derived from it, floor and ceiling strings,
 * the serving network name and ad id. The constructor creates the unit's SdkAdUnit once and hands
 * it to AdLifecycleDataCapturer, with the name, id and mediation type, before any other call can
 * reach the object. CPM is computed on demand from revenue rather than stored, so setRevenue is
 * the only input to both getCpm methods.
 */
package com.ads.sdk.ads.model;

import com.ads.sdk.ads.mediation.AdLifecycleDataCapturer;
import com.ads.sdk.ads.mediation.features.adCaching.AdCaching;
import com.mirevik.common.core.ads.model.SdkAdUnit;

import java.util.Locale;

public class MediationAdUnit {
    private final String adUnitName;
    private final SdkAdUnit sdkAdUnit;

    private String adUnitId;
    /**
     * Volatile, like adLoadTime, revenue and networkName, so a write on one thread is seen by
     * reads on another; the other fields carry no such guarantee.
     */
    private volatile String mediationAdType;
    private String sdkAdType;

    private boolean adLoaded = false;
    private boolean adLoadInProgress = false;

    private volatile long adLoadTime = 0;

    private int retryAttempt = 0;

    private volatile double revenue = 0.0;

    /**
     * Ceiling and floor CPMs are kept as strings and start at "0.0"; nothing here parses or checks
     * them.
     */
    private String cpmCeilSet = "0.0";
    private String cpmFloorSet = "0.0";

    private boolean isLoadScheduled = false;
    private boolean isShowScheduled = false;

    private double showMultiplier = 1.0;

    private volatile String networkName = "";
    private String adId = "";

    public MediationAdUnit(String adUnitName, String adUnitId, String mediationAdType, String sdkAdType) {
        this.adUnitName = adUnitName;
        this.adUnitId = adUnitId;
        this.mediationAdType = mediationAdType;
        this.sdkAdType = sdkAdType;

        this.sdkAdUnit = new SdkAdUnit();
        // Receives this.adUnitId and this.mediationAdType, the values just stored, so the capture
        // sees the same data the getters return at creation.
        AdLifecycleDataCapturer.captureDataOnAdUnitCreation(sdkAdUnit, adUnitName, this.adUnitId, this.mediationAdType);
    }

    public String getAdUnitName() {
        return adUnitName;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getMediationAdType() {
        return mediationAdType;
    }

    public void setMediationAdType(String mediationAdType) {
        this.mediationAdType = mediationAdType;
    }

    public String getSdkAdType() {
        return sdkAdType;
    }

    public void setSdkAdType(String sdkAdType) {
        this.sdkAdType = sdkAdType;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }

    public boolean isAdLoadInProgress() {
        return adLoadInProgress;
    }

    public void setAdLoadInProgress(boolean adLoadInProgress) {
        this.adLoadInProgress = adLoadInProgress;
    }

    public long getAdLoadTime() {
        return adLoadTime;
    }

    public void setAdLoadTime(long adLoadTime) {
        this.adLoadTime = adLoadTime;
    }

    public int getRetryAttempt() {
        return retryAttempt;
    }

    public void setRetryAttempt(int retryAttempt) {
        this.retryAttempt = retryAttempt;
    }

    public void incRetryAttempt() {
        this.retryAttempt++;
    }

    public double getRevenue() {
        return revenue;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public double getCpm() {
        // Revenue times 1000, rounded to six decimals by formatting and parsing back: revenue
        // 0.0012345678 gives 1.2345678, formatted as "1.234568" and returned as 1.234568.
        // Locale.US keeps the dot separator that Double.parseDouble needs.
        return Double.parseDouble(String.format(Locale.US, "%.6f", (revenue * 1000)));
    }

    /**
     * Uses the same rounding as getCpm(); sdkAdType must not be null, because equals is called on
     * it.
     */
    public double getCpm(String sdkAdType) {
        double cpm = Double.parseDouble(String.format(Locale.US, "%.6f", (revenue * 1000)));
        // A rewarded video ad shown in an interstitial placement gets its CPM scaled by the caching multiplier
        if (sdkAdType.equals("interstitial") && this.mediationAdType.equals("rewarded_video")) {
            // The multiplied value is not rounded again; for example, a CPM of 2.0 with a
            // multiplier of 1.5 returns 3.0.
            return cpm * AdCaching.getInstance().getAdCachingRvAdTypeMultiplierForItPlacement();
        } else {
            return cpm;
        }
    }

    public String getCpmCeilSet() {
        return cpmCeilSet;
    }

    public void setCpmCeilSet(String cpmCeilSet) {
        this.cpmCeilSet = cpmCeilSet;
    }

    public String getCpmFloorSet() {
        return cpmFloorSet;
    }

    public void setCpmFloorSet(String cpmFloorSet) {
        this.cpmFloorSet = cpmFloorSet;
    }

    public boolean isLoadScheduled() {
        return isLoadScheduled;
    }

    public void setLoadScheduled(boolean loadScheduled) {
        isLoadScheduled = loadScheduled;
    }

    public boolean isShowScheduled() {
        return isShowScheduled;
    }

    public void setShowScheduled(boolean showScheduled) {
        isShowScheduled = showScheduled;
    }

    public double getShowMultiplier() {
        return showMultiplier;
    }

    public void setShowMultiplier(double showMultiplier) {
        this.showMultiplier = showMultiplier;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public SdkAdUnit getSdkAdUnit() {
        return sdkAdUnit;
    }
}
