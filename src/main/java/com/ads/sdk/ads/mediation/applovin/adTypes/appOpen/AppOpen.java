/*
 * Manages AppLovin MAX app-open ads for a fixed set of configured ad units, indexed both by ad
 * unit id and by ad unit name. The constructor builds the indexes, and init creates one
 * MaxAppOpenAd per id, wires its listeners to the dispatcher and starts a load. Show requests turn
 * a name into an id, check that the MAX object is ready, reset the unit's state and call showAd.
 * The on* methods receive SDK events, update the shared MediationAdUnit state, forward events to
 * Unity, and retry failed loads with exponential backoff. init must run before loading or showing,
 * because both return early when no MAX object exists.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.appOpen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAppOpenAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AppOpen {

  private final Activity activity;

  /**
   * Both maps are filled only in the constructor, so later calls can look up ids and names but
   * never add new ones.
   */
  private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new HashMap<>();
  private final Map<String, String> nameToAdUnitId = new HashMap<>();

  /**
   * Filled only by init; until then load and show calls find no MAX object and do nothing.
   */
  private final Map<String, MaxAppOpenAd> adUnitIdToAppOpen = new HashMap<>();

  public AppOpen(Activity activity, List<MediationAdUnit> adUnits) {
    this.activity = activity;
    for (int i = 0; i < adUnits.size(); i++) {
      // putIfAbsent keeps the first entry. For units A(id x, name n1) and B(id x, name n2), id x
      // maps to A, and n2 maps to x, so n2 also resolves to A.
      adUnitIdToAdUnit.putIfAbsent(adUnits.get(i).getAdUnitId(), adUnits.get(i));
      nameToAdUnitId.putIfAbsent(adUnits.get(i).getAdUnitName(), adUnits.get(i).getAdUnitId());
    }
  }

  public void init(ApplovinMediation dispatcher) {
    createAppOpenAdObject(dispatcher);
  }

  private void createAppOpenAdObject(ApplovinMediation dispatcher) {
    // HashMap key order is unspecified, so ads are created and loaded in no fixed order.
    for (String adUnitId : adUnitIdToAdUnit.keySet()) {
      MaxAppOpenAd maxAppOpenAd = new MaxAppOpenAd(adUnitId, activity);
      ApplovinMediation.wireListeners(maxAppOpenAd, dispatcher);
      adUnitIdToAppOpen.put(adUnitId, maxAppOpenAd);
      // This call comes after the put because loadAppOpenAd fetches the MAX object from
      // adUnitIdToAppOpen.
      loadAppOpenAd(adUnitId);
    }
  }

  // AD UNIT

  private String getAdUnitIdForAdUnitName(String adUnitName) {
    if (nameToAdUnitId.containsKey(adUnitName)) {
      return nameToAdUnitId.get(adUnitName);
    }
    return null;
  }

  public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
    String adUnitId = getAdUnitIdForAdUnitName(adUnitName);
    // An empty id is treated the same as an unknown name.
    if (adUnitId == null || adUnitId.equals("")) {
      return null;
    }
    return adUnitIdToAdUnit.get(adUnitId);
  }

  public MediationAdUnit getAdUnitForAdUnitId(String adUnitId) {
    if (adUnitIdToAdUnit.containsKey(adUnitId)) {
      return adUnitIdToAdUnit.get(adUnitId);
    }
    return null;
  }

  /**
   * This only replaces existing keys, so it can never register a new ad unit id.
   */
  private void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit adUnit) {
    if (adUnitIdToAdUnit.containsKey(adUnitId)) {
      adUnitIdToAdUnit.put(adUnitId, adUnit);
    }
  }

  // AD LOAD

  public void loadAppOpenAd(String adUnitId) {
    MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
    if (adUnit == null) {
      return;
    }

    // Together with the in-progress guard below, this stops a second loadAd call while one ad is
    // cached or pending.
    if (adUnit.isAdLoaded()) {
      Logger.d("MireVikSDK","Mediation: AppOpen: Max: loadAppOpenAd: ad is loaded for adUnitId: " + adUnit.getAdUnitId());
      return;
    }

    if (adUnit.isAdLoadInProgress()) {
      Logger.d("MireVikSDK","Mediation: AppOpen: Max: loadAppOpenAd: ad load is in progress for adUnitId: " + adUnit.getAdUnitId());
      return;
    }

    MaxAppOpenAd maxAppOpenAd = adUnitIdToAppOpen.get(adUnitId);
    if (maxAppOpenAd == null) {
      Logger.d("MireVikSDK","Mediation: AppOpen: Max: loadAppOpenAd: invalid max object for adUnitId: " + adUnit.getAdUnitId());
      return;
    }

    // The unit is flagged in progress before loadAd, so any load request made before the result
    // arrives stops at the guard. The retry count is left as it is, so backoff keeps growing until
    // a load succeeds.
    adUnit.setShowMultiplier(1);
    adUnit.setAdLoaded(false);
    adUnit.setAdLoadInProgress(true);
    adUnit.setRevenue(0);
    updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

    maxAppOpenAd.loadAd();
    Logger.d("MireVikSDK","Mediation: AppOpen: Max: loadAppOpenAd: load call done for: " + adUnit.getAdUnitId());
  }

  // AD SHOW

  public boolean showAnyAppOpenAd(String adUnitName) {
    MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
    if (adUnit == null) {
      return false;
    }

    // Readiness comes from the MAX object's isReady, not from the unit's loaded flag.
    if (!isAnyAppOpenAdAvailable(adUnit.getAdUnitName())) {
      return false;
    }

    MaxAppOpenAd maxAppOpenAd = adUnitIdToAppOpen.get(adUnit.getAdUnitId());
    if (maxAppOpenAd == null) {
      return false;
    }

    // The unit is marked not loaded and idle, with its retry count cleared, so a later
    // loadAppOpenAd call passes its guards.
    adUnit.setShowMultiplier(1);
    adUnit.setAdLoaded(false);
    adUnit.setAdLoadInProgress(false);
    adUnit.setRetryAttempt(0);
    adUnit.setRevenue(0);
    updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

    maxAppOpenAd.showAd(adUnit.getAdUnitName());
    Logger.d("MireVikSDK","Mediation: AppOpen: Max: showAnyAppOpenAd: show call done for: " + adUnit.getAdUnitId());
    return true;
  }

  public boolean isAnyAppOpenAdAvailable(String adUnitName) {
    MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
    if (adUnit == null) {
      return false;
    }

    MaxAppOpenAd maxAppOpenAd = adUnitIdToAppOpen.get(adUnit.getAdUnitId());
    if (maxAppOpenAd == null) {
      return false;
    }

    return maxAppOpenAd.isReady();
  }

  // AD LOAD CALLBACKS

  public void onAdLoaded(MaxAd ad, MediationAdUnit adUnit, MediationCallbacks callbacks) {
    //unity callback
    MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdLoaded);

    //our callback
    adUnit.setAdLoaded(true);
    // Clearing the in-progress flag and the retry count lets future loads through and restarts
    // backoff at the shortest delay.
    adUnit.setAdLoadInProgress(false);
    adUnit.setAdLoadTime(Util.getCurrentTimeStamp());
    adUnit.setRetryAttempt(0);
    adUnit.setRevenue(ad.getRevenue());
    adUnit.setNetworkName(ad.getNetworkName());
    updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
  }

  public void onAdLoadFailed(MediationAdUnit adUnit, MediationCallbacks callbacks) {
    //our callback
    adUnit.setAdLoaded(false);
    adUnit.setAdLoadInProgress(false);
    // The count is raised before the delay is computed, so the first failure already waits 2
    // seconds.
    adUnit.incRetryAttempt();
    adUnit.setRevenue(0);
    updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

    //calculate retry time
    long delayMillis = TimeUnit.SECONDS.toMillis(
            (long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
    //retry
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      // This runs on the main looper after 2^min(6, retryAttempt) seconds. The third failure waits
      // 8 s, and the sixth and later failures wait 64 s. loadAppOpenAd re-checks its guards, so a
      // load started in the meantime is not duplicated.
      loadAppOpenAd(adUnit.getAdUnitId());
    }, delayMillis);
  }

  // AD CLICK CALLBACKS

  public void onAdClicked(MediationAdUnit adUnit, MediationCallbacks callbacks) {
    //unity callback
    MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdClicked);
  }

  public void onAdDisplayed(MediationAdUnit adUnit, MediationCallbacks callbacks) {
    //unity callback
    MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdDisplayed);
  }

  public void onAdDisplayFailed(MediationAdUnit adUnit, MediationCallbacks callbacks) {
    //unity callback
    MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdDisplayFailed);
  }

  /**
   * Only forwards the event to Unity and leaves the unit state as showAnyAppOpenAd set it.
   */
  public void onAdHidden(MediationAdUnit adUnit, MediationCallbacks callbacks) {
    //unity callback
    MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdHidden);
  }

}
