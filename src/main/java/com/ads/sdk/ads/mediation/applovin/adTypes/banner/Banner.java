/*
 * Manages AppLovin MAX banner views for a fixed list of mediation ad units, each with its own
 * hidden MaxAdView pinned to the bottom of the activity's content view. init must run first: it
 * creates every view and starts its load. Load results come back through onAdLoaded and
 * onAdLoadFailed, which update the per-unit flags and then either try to show a banner or schedule
 * a retry. checkAndShowBannerAd picks the loaded unit with the highest CPM, makes its view
 * visible, hides the one shown before, and posts delayed main-thread callbacks that reload it and
 * check again for a newer banner.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.mediation.features.bannerCaching.BannerCaching;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.ads.model.trackings.AdsTracker;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Banner {

    private static final String LOG_TAG = "MireVikSDK";

    private final Activity activity;
    private final MediationBridge mediationBridge;

    /**
     * Ad units keyed by ad unit id; the selection, load and show logic all read their loaded,
     * in-progress and scheduled flags from here.
     */
    private final Map<String, MediationAdUnit> adUnitIdToAdUnit;
    /**
     * Maps each ad unit name to its id, so units tracked by name, such as the one in view, can be
     * resolved back to their id and view.
     */
    private final Map<String, String> nameToAdUnitId;

    /**
     * One MaxAdView per ad unit id, filled by createBannerAdView; a missing entry makes
     * loadBannerAd, showBannerAd and hideBannerAd return early.
     */
    private final Map<String, MaxAdView> adUnitIdToMaxAdView;

    /**
     * Name of the unit whose view was last made visible; the empty string means no banner is in
     * view and sends checkAndShowBannerAd down its first-show path.
     */
    private String adUnitNameInView; 

    private long bannerShownAt;
    /**
     * Timestamp at which the pending show check may act, set to bannerShownAt plus the refresh
     * interval; a newer show moves it later, so older scheduled checks find it still ahead and do
     * nothing.
     */
    private long nextBannerAt;

    public Banner(Activity activity, MediationBridge mediationBridge, List<MediationAdUnit> mediationAdUnits) {

        adUnitIdToAdUnit = new HashMap<>();
        nameToAdUnitId = new HashMap<>();

        adUnitIdToMaxAdView = new HashMap<>();
        adUnitNameInView = "";
        bannerShownAt = 0;
        nextBannerAt = 0;

        this.activity = activity;
        this.mediationBridge = mediationBridge;

        // putIfAbsent keeps the first entry on duplicates: two units with the same id keep only
        // the first unit, and a repeated name stays mapped to the first id.
        for (int i=0; i<mediationAdUnits.size(); i++){
            adUnitIdToAdUnit.putIfAbsent(mediationAdUnits.get(i).getAdUnitId(), mediationAdUnits.get(i));
            nameToAdUnitId.putIfAbsent(mediationAdUnits.get(i).getAdUnitName(), mediationAdUnits.get(i).getAdUnitId());
        }
    }

    public void init(ApplovinMediation applovinMediation) {

        // Units that already have a view are skipped, so calling init again does not add a second
        // view or start a second load for them.
        for(Map.Entry<String, MediationAdUnit> entry: adUnitIdToAdUnit.entrySet()) {
            String adUnitId = entry.getKey();
            if(getMaxAdViewForAdUnitId(adUnitId) == null) {
                AdsTracker.getInstance().addToAdUnitsInitialised(entry.getValue().getAdUnitName());
                createBannerAdView(applovinMediation, adUnitId);
                loadBannerAd(adUnitId,false);
            }
        }
    }

    private void createBannerAdView(ApplovinMediation applovinMediation, String adUnitId) {

        MaxAdView maxAdView = new MaxAdView(adUnitId, activity);
        ApplovinMediation.wireListeners(maxAdView, applovinMediation);

        // The adaptive banner height comes from the SDK in dp and is converted to pixels; the
        // width fills the parent and bottom gravity places the view along the bottom edge of the
        // content FrameLayout.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(activity, height);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
        frameLayoutParams.gravity = Gravity.BOTTOM;
        maxAdView.setLayoutParams(frameLayoutParams);

        maxAdView.setExtraParameter( "adaptive_banner", "true" );
        maxAdView.setLocalExtraParameter( "adaptive_banner_width", 400 );
        maxAdView.setBackgroundColor( Color.TRANSPARENT );

        // The view starts hidden with auto-refresh stopped, so nothing is visible and the SDK does
        // not refresh on its own; showing and reloading are driven by this class instead.
        this.activity.runOnUiThread(() -> {
            maxAdView.setVisibility(View.GONE);
            maxAdView.setExtraParameter( "allow_pause_auto_refresh_immediately", "true" );
            maxAdView.stopAutoRefresh();
        });

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(maxAdView);

        updateAdUnitIdToMaxAdViewMap(adUnitId,maxAdView);
    }

    private String getAdUnitIdForAdUnitName(String adUnitName){
        String adUnitId = null;
        if(nameToAdUnitId.containsKey(adUnitName)) {
            adUnitId = nameToAdUnitId.get(adUnitName);
        }
        return adUnitId;
    }

    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName){
        MediationAdUnit mediationAdUnit = null;
        String adUnitId = getAdUnitIdForAdUnitName(adUnitName);
        // An unknown name gives a null id, and a null or empty id gives a null unit; hideBannerAd
        // relies on this to do nothing when adUnitNameInView is empty.
        if(adUnitId != null && !adUnitId.equals("")){
            mediationAdUnit = adUnitIdToAdUnit.get(adUnitId);
        }
        return mediationAdUnit;
    }

    public MediationAdUnit getAdUnitForAdUnitId(String adUnitId ){
        MediationAdUnit mediationAdUnit = null;
        if(adUnitIdToAdUnit.containsKey(adUnitId)){
            mediationAdUnit = adUnitIdToAdUnit.get(adUnitId);
        }
        return mediationAdUnit;
    }

    private void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit mediationAdUnit) {
        // Only ids that came from the constructor's list are re-stored, so this never adds a new
        // ad unit to the map.
        if(!adUnitIdToAdUnit.containsKey(adUnitId)) {
            return;
        }
        adUnitIdToAdUnit.put(adUnitId, mediationAdUnit);
    }

    private MaxAdView getMaxAdViewForAdUnitId(String adUnitId) {
        MaxAdView maxAdView = null;
        if(!adUnitIdToMaxAdView.containsKey(adUnitId)){
            return maxAdView;
        }
        maxAdView = adUnitIdToMaxAdView.get(adUnitId);
        return maxAdView;
    }

    private void updateAdUnitIdToMaxAdViewMap(String adUnitId, MaxAdView maxAdView) {
        adUnitIdToMaxAdView.put(adUnitId, maxAdView);
    }


    /**
     * Picks the loaded unit with the highest CPM using a strict comparison that starts from zero.
     * With loaded CPMs of 1.5 and 2.0 it returns the 2.0 unit; a unit whose CPM is 0 is never
     * picked, and on a tie the unit reached first in HashMap order wins.
     */
    private MediationAdUnit getBestCpmLoadedAdUnit(){
        MediationAdUnit mediationAdUnit = null;
        double bestCpm = 0;
        for(Map.Entry<String, MediationAdUnit> entry: adUnitIdToAdUnit.entrySet()) {
            MediationAdUnit manualCpmBannerAdUnit = entry.getValue();
            if(manualCpmBannerAdUnit != null ) {
                if(manualCpmBannerAdUnit.isAdLoaded()) {
                    if(bestCpm < manualCpmBannerAdUnit.getCpm()) {
                        bestCpm = manualCpmBannerAdUnit.getCpm();
                        mediationAdUnit = manualCpmBannerAdUnit;
                    }
                }
            }
        }
        return mediationAdUnit;
    }

    /**
     * Counts the units currently flagged as loaded, skipping null entries in the same way as
     * getBestCpmLoadedAdUnit.
     */
    private int getNumberOfLoadedBanners(){
        int numberOfLoadedBanners = 0;
        for(Map.Entry<String, MediationAdUnit> entry: adUnitIdToAdUnit.entrySet()) {
            MediationAdUnit manualCpmBannerAdUnit = entry.getValue();
            if(manualCpmBannerAdUnit != null ) {
                if(manualCpmBannerAdUnit.isAdLoaded()) {
                    numberOfLoadedBanners++;
                }
            }
        }
        return numberOfLoadedBanners;
    }

    private void setCeilAndFloorForMaxAdView(MaxAdView maxAdView, String ceil, String floor) {

        // A null view, ceiling or floor, or a view whose id has no known ad unit, leaves both the
        // view and the unit unchanged.
        if(maxAdView == null || ceil == null || floor == null) {
            return;
        }

        MediationAdUnit currentMediationAdUnit = getAdUnitForAdUnitId(maxAdView.getAdUnitId());
        if(currentMediationAdUnit == null) {
            return;
        }

        // An empty ceiling becomes "1000.0" and an empty floor becomes "0.0" before being set as
        // extra parameters; the values actually applied are then recorded on the ad unit.
        if(ceil.equals("")) {
            ceil = "1000.0";
        }
        maxAdView.setExtraParameter("mCv4b", ceil);

        if(floor.equals("")) {
            floor = "0.0";
        }
        maxAdView.setExtraParameter("jC7Fp", floor);

        currentMediationAdUnit.setCpmCeilSet(ceil);
        currentMediationAdUnit.setCpmFloorSet(floor);
        updateAdUnitIdToAdUnitMap(currentMediationAdUnit.getAdUnitId(), currentMediationAdUnit);
        updateAdUnitIdToMaxAdViewMap(currentMediationAdUnit.getAdUnitId(), maxAdView);
    }

    private void loadBannerAd(String adUnitId, boolean isRetry) {

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if(mediationAdUnit == null) {
            return;
        }

        // Guards run in order: unknown unit, already loaded, load already in flight, then no view.
        // This keeps a banner that is waiting to be shown from being reloaded and stops
        // overlapping loadAd calls.
        if(mediationAdUnit.isAdLoaded()){
            Logger.d(LOG_TAG, "Mediation: Banner: Max: loadBannerAd: ad is loaded for adUnitId: " + mediationAdUnit.getAdUnitId() );
            return;
        }

        if(mediationAdUnit.isAdLoadInProgress()){
            Logger.d(LOG_TAG, "Mediation: Banner: Max: loadBannerAd: ad load is in progress for adUnitId: " + mediationAdUnit.getAdUnitId() );
            return;
        }

        MaxAdView maxAdView = getMaxAdViewForAdUnitId(adUnitId);
        if(maxAdView == null) {
            return;
        }

        // The unit is marked in progress before loadAd, so repeated calls are rejected until
        // onAdLoaded or onAdLoadFailed clears the flag. Revenue is reset to zero until the new ad
        // reports its own.
        mediationAdUnit.setAdLoaded(false);
        mediationAdUnit.setAdLoadInProgress(true);
        mediationAdUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(),mediationAdUnit);

        Logger.d(LOG_TAG, "Mediation: Banner: Max: loadBannerAd: load call done for: "
                + mediationAdUnit.getAdUnitId()+" "+mediationAdUnit.getAdUnitName());
        // The placement is set to the ad unit name so that the SDK's callbacks and reporting for
        // this view carry that name.
        maxAdView.setPlacement(mediationAdUnit.getAdUnitName());
        maxAdView.loadAd();

        // keep the view hidden while banners are not wanted
        if(!mediationBridge.getShouldShowBannerAd()){
            this.activity.runOnUiThread(() -> {
                maxAdView.setVisibility(View.GONE);
                maxAdView.stopAutoRefresh();
            });
        }
}

    public void checkAndShowBannerAd(MediationAdUnit model) {

        // A null model means "show only if nothing is in view"; it returns at once when a banner
        // is already visible.
        if(model == null && !adUnitNameInView.equals("")){
            return;
        }

        // The showing flag on the bridge is set before any check, even if no banner ends up
        // visible.
        mediationBridge.setShowingBannerAd(true);

        // With no loaded unit there is nothing to show; pending loads later call back through
        // onAdLoaded.
        MediationAdUnit mediationAdUnit = getBestCpmLoadedAdUnit();
        if(mediationAdUnit == null) {
            return;
        }

        int reloadIntervalSeconds = BannerCaching.getInstance().getReloadInterval();

        int refreshIntervalSeconds = BannerCaching.getInstance().getRefreshInterval();

        boolean shownNow = false;

        long currentTimeStamp = Util.getCurrentTimeStamp();
        if(this.adUnitNameInView.equals("")){

            if(!mediationBridge.getShouldShowBannerAd()){
                return;
            }

            // first time we are showing
            this.bannerShownAt = currentTimeStamp;
            shownNow = showBannerAd(mediationAdUnit);



        }else {
            // we already have a shown ad
            // refresh interval not yet over: only the banner in view may be shown again
            if(model != null && currentTimeStamp < this.bannerShownAt + refreshIntervalSeconds) {

                if(!adUnitNameInView.equals(model.getAdUnitName())){
                    return;
                }

                mediationAdUnit = getAdUnitForAdUnitName(this.adUnitNameInView);
                if(mediationAdUnit == null) {
                    return;
                }

                mediationAdUnit.setShowScheduled(false);
                updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(),mediationAdUnit);

            }else{
                // we can directly show the best and its the time for the next ad directly

                // hide the banner currently in view
                MediationAdUnit alreadyVisibleAdUnit = getAdUnitForAdUnitName(this.adUnitNameInView);
                // Past the window, or with no model given, the current view is hidden first and
                // then the best-CPM unit is shown in its place.
                if(alreadyVisibleAdUnit != null){
                    MaxAdView alreadyVisibleMaxAdView = getMaxAdViewForAdUnitId(alreadyVisibleAdUnit.getAdUnitId());
                    if(alreadyVisibleMaxAdView != null){

                        this.activity.runOnUiThread(() -> {
                            alreadyVisibleMaxAdView.setVisibility(View.GONE);
                            alreadyVisibleMaxAdView.stopAutoRefresh();

                        });
                    }
                }
            }

            // set banner shown time & show
            this.bannerShownAt = currentTimeStamp;
            // showBannerAd only succeeds when the chosen unit is loaded. Because a shown unit is
            // marked not loaded, re-showing the unit in view needs a completed reload.
            shownNow = showBannerAd(mediationAdUnit);
        }

        if(shownNow) {

            AdsTracker.getInstance().incBannerPlacementViewsCount();
            AdsTracker.getInstance().updateBannerAdUnitsData(
                    mediationAdUnit.getAdUnitName(),
                    false, false, true,
                    false);
            AdsTracker.getInstance().updateNetworksData(
                    mediationAdUnit.getNetworkName(), "banner",
                    false, true,  false, false);

            // The loadScheduled flag allows one pending reload per unit. After
            // reloadIntervalSeconds the flag is cleared and the unit is loaded again, and
            // onAdLoaded may then show it.
            if(!mediationAdUnit.isLoadScheduled()){
                mediationAdUnit.setLoadScheduled(true);
                updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(),mediationAdUnit);

                // schedule a reload
                MediationAdUnit finalMediationAdUnit = mediationAdUnit;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    finalMediationAdUnit.setLoadScheduled(false);
                    updateAdUnitIdToAdUnitMap(finalMediationAdUnit.getAdUnitId(),finalMediationAdUnit);

                    loadBannerAd(finalMediationAdUnit.getAdUnitId(), false);

                }, TimeUnit.SECONDS.toMillis(reloadIntervalSeconds));
            }
            // This posts one show check per unit. For example, with bannerShownAt at 100 and a
            // refresh interval of 30, nextBannerAt becomes 130. When the callback fires it acts
            // only if 130 has been reached, nothing has pushed nextBannerAt later, and banners are
            // still wanted.
            if(!mediationAdUnit.isShowScheduled()){
                mediationAdUnit.setShowScheduled(true);
                updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(),mediationAdUnit);
                // schedule the next show check

                this.nextBannerAt = this.bannerShownAt + refreshIntervalSeconds;

                MediationAdUnit finalMediationAdUnit = mediationAdUnit;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    finalMediationAdUnit.setShowScheduled(false);
                    updateAdUnitIdToAdUnitMap(finalMediationAdUnit.getAdUnitId(),finalMediationAdUnit);

                    long currentTimeStamp1 = Util.getCurrentTimeStamp();
                    if(nextBannerAt <= currentTimeStamp1) {

                        if(!mediationBridge.getShouldShowBannerAd()){
                            return;
                        }

                        // Passing the unit as the model lets the next round either re-show it or,
                        // once the window is over, replace it with the best-CPM unit.
                        checkAndShowBannerAd(finalMediationAdUnit);
                    }


                }, TimeUnit.SECONDS.toMillis(refreshIntervalSeconds));
            }


        }
    }

    private boolean showBannerAd(MediationAdUnit mediationAdUnit) {

        if(mediationAdUnit == null) {
            return false;
        }

        MaxAdView maxAdView = getMaxAdViewForAdUnitId(mediationAdUnit.getAdUnitId());
        if(maxAdView == null) {
            return false;
        }

        // A unit that is still loading is not shown and no extra load is started, because one is
        // already in flight.
        if(mediationAdUnit.isAdLoadInProgress()) {
            return false;
        }

        // show if ad is loaded
        if (mediationAdUnit.isAdLoaded()) {

            // Showing uses up the loaded ad: the unit is marked not loaded and its retry count and
            // revenue are reset, so it cannot be picked again until a reload completes.
            mediationAdUnit.setAdLoaded(false);
            mediationAdUnit.setAdLoadInProgress(false);
            mediationAdUnit.setRetryAttempt(0);
            mediationAdUnit.setRevenue(0);
            updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(),mediationAdUnit);

            Logger.d(LOG_TAG, "Mediation: Banner: Max: showBannerAd: show call done for: "
                    + mediationAdUnit.getAdUnitId()+" "+mediationAdUnit.getAdUnitName());
            this.adUnitNameInView = mediationAdUnit.getAdUnitName();
            this.activity.runOnUiThread(() -> {
                maxAdView.setVisibility(View.VISIBLE);
                // Auto-refresh stays stopped while the banner is visible; new content arrives only
                // through the scheduled reload.
                maxAdView.stopAutoRefresh();
            });

            return true;
        } else {
            // not loaded yet: request a load instead
            Logger.d(LOG_TAG, "Mediation: Banner: Max: showBannerAd: ad is not loaded for adUnitId: "
                    + mediationAdUnit.getAdUnitId()+" "+mediationAdUnit.getAdUnitName() );

            // Here the unit is neither loaded nor loading, so a load is started and the call
            // reports that nothing was shown.
            loadBannerAd(mediationAdUnit.getAdUnitId(),false);

            return false;

        }
    }

    public void hideBannerAd() {

        // The bridge is told banners are no longer showing even when no view is in view and the
        // method returns early.
        mediationBridge.setShowingBannerAd(false);

        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitNameInView);
        if(mediationAdUnit == null) {
            return;
        }

        MaxAdView maxAdView = getMaxAdViewForAdUnitId(mediationAdUnit.getAdUnitId());
        if(maxAdView == null) {
            return;
        }

        this.activity.runOnUiThread(() -> {
            maxAdView.setVisibility(View.GONE);
            maxAdView.stopAutoRefresh();
        });

        // Clearing the name makes the next checkAndShowBannerAd call take the first-show path.
        adUnitNameInView = "";

        Logger.d(LOG_TAG, "Mediation: Banner: Max: hideBannerAd: hide call done for: "
                + mediationAdUnit.getAdUnitId()+" "+mediationAdUnit.getAdUnitName());



    }

    /**
     * Records the loaded ad's revenue, network name and load time on the unit, clears the
     * in-progress flag and resets retries. If banners are wanted, it then runs the show logic with
     * this unit as the model.
     */
    public void onAdLoaded(MaxAd maxAd, MediationAdUnit currentMediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onBannerAdLoaded);
        currentMediationAdUnit.setAdLoaded(true);
        currentMediationAdUnit.setAdLoadInProgress(false);
        currentMediationAdUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        currentMediationAdUnit.setRetryAttempt(0);
        currentMediationAdUnit.setRevenue(maxAd.getRevenue());
        currentMediationAdUnit.setNetworkName(maxAd.getNetworkName());
        updateAdUnitIdToAdUnitMap(currentMediationAdUnit.getAdUnitId(),currentMediationAdUnit);

        if(mediationBridge.getShouldShowBannerAd()){
            checkAndShowBannerAd(currentMediationAdUnit);
        }
    }

    /**
     * After a failure the unit is marked not loaded, its retry count is raised and its revenue is
     * cleared; a delayed main-thread reload is then posted.
     */
    public void onAdLoadFailed(MediationAdUnit currentMediationAdUnit, MediationCallbacks mediationCallbacks) {

        currentMediationAdUnit.setAdLoaded(false);
        currentMediationAdUnit.setAdLoadInProgress(false);
        currentMediationAdUnit.incRetryAttempt();
        currentMediationAdUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(currentMediationAdUnit.getAdUnitId(),currentMediationAdUnit);

        // exponential retry delay, capped at 64 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, currentMediationAdUnit.getRetryAttempt())));

        new Handler(Looper.getMainLooper()).postDelayed(() -> loadBannerAd(currentMediationAdUnit.getAdUnitId(), true), delayMillis);

    }

    /**
     * A click is only forwarded to the callbacks; no ad unit state is changed.
     */
    public void onAdClicked(MediationAdUnit currentMediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onBannerAdClicked);
    }

    public void onAdRevenueReceived(MaxAd maxAd, MediationAdUnit currentMediationAdUnit,double revenue) {

    }
}
