/*
 * Routes ad work between an AppLovin MAX mediation and an ironSource mediation, and keeps the
 * placement state shared between them. Startup runs through initialiseSDKs, then the consent flow,
 * then the AppLovin SDK initialisation callback, then the A/B infrastructure, and finally
 * checkAndInitialiseMediations, so the callbacks fire only after that chain completes. Show
 * requests for interstitial and rewarded placements use one mediation when only it has an ad
 * loaded. When both have ads loaded, the ad unit names from both are merged, sorted by CPM and
 * tried in order. Ad unit names are routed by substring, and impression revenue is fanned out to
 * the tracking and analytics clients.
 */
package com.ads.sdk.ads.mediation;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.mediation.features.adCaching.AdCaching;
import com.ads.sdk.ads.mediation.features.bannerCaching.BannerCaching;
import com.ads.sdk.ads.mediation.ironsource.IronSourceMediation;
import com.ads.sdk.ads.model.AdRequestInfo;
import com.ads.sdk.ads.model.CachingParams;
import com.ads.sdk.ads.model.EventsTracker;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.ads.model.trackings.AdsTracker;
import com.ads.sdk.facebook.FacebookManager;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.diskIOManager.SharedPreference;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.track.TrackerShared;
import com.ads.sdk.supplemental.user.User;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.mirevik.common.client.ads.adsAbInfra.AdsAbInfraClient;
import com.mirevik.common.client.growth.events.adRev.FirebaseAdRevEventsClient;
import com.mirevik.common.core.ads.Ads;
import com.mirevik.common.core.ads.model.PlacementData;
import com.mirevik.common.core.ads.model.SdkAdUnit;
import com.mirevik.common.core.growth.events.adRev.FacebookAdRevEvents;
import com.mirevik.common.core.growth.events.runtimeBased.RuntimeBasedEvents;
import com.mirevik.common.core.growth.events.web2App.Web2AppEvents;
import com.mirevik.common.supplemental.Env;
import com.mirevik.common.supplemental.track.TrackingFractions;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import kotlin.Unit;

import org.json.JSONObject;

public class MediationBridge {

	/**
	 * Set only by initialiseSDKs, so it is null until then, and every AppLovin call that passes it
	 * depends on that call having run first.
	 */
	private Activity activity;
	/**
	 * Replaced with a fresh instance before every interstitial or rewarded show request, so
	 * parameters set for one show do not carry into the next.
	 */
	private CachingParams cachingParams;
	private boolean testMode = false;
	/**
	 * The requested banner visibility: set by showBannerAd and cleared by hideBannerAd.
	 */
	private boolean shouldShowBannerAd = false;
	/**
	 * The actual banner state, changed only through setShowingBannerAd, which lets showBannerAd
	 * return early without counting a request.
	 */
	private boolean showingBannerAd = false;

	/**
	 * Static, so each new MediationBridge replaces the instances that every other MediationBridge
	 * also sees.
	 */
	private static ApplovinMediation applovinMediation;
	private static IronSourceMediation ironSourceMediation;

	/**
	 * Three core daemon threads from SdkThreadFactory, used by forwardUnityEvent to keep callbacks
	 * off the main thread.
	 */
	private static final ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(3, new SdkThreadFactory());
	/**
	 * Maps an ad unit name to its latest request info; a second put for the same name overwrites
	 * the first.
	 */
	private HashMap <String, AdRequestInfo> adRequestInfoPerAdUnit = new HashMap<>();

	//Constructor
	public MediationBridge() {
		// Both mediations receive this bridge so they can read its activity, caching params and
		// banner flags and call back into it.
		applovinMediation = new ApplovinMediation(this);
		ironSourceMediation = new IronSourceMediation(this);
		cachingParams = new CachingParams();
	}

	/**
	 * Runs the callback on the pool when called from the main thread, otherwise inline on the
	 * caller's thread, so the callback never runs on the main thread.
	 */
	public static void forwardUnityEvent(Runnable runnable){
		if (Util.isMainThread())
			threadPoolExecutor.execute(runnable);
		else
			runnable.run();
	}

	public Activity getActivity() {
		return activity;
	}

	public CachingParams getCachingParams() {
		return cachingParams;
	}

	public void setCachingParams(CachingParams cachingParams) {
		this.cachingParams = cachingParams;
	}

	public void resetCachingParams() {
		this.cachingParams = new CachingParams();
	}

	public boolean getShouldShowBannerAd() {
		return shouldShowBannerAd;
	}

	public void setShouldShowBannerAd(boolean flag) {
		shouldShowBannerAd = flag;
	}

	public boolean getShowingBannerAd() {
		return showingBannerAd;
	}

	public void setShowingBannerAd(boolean flag) {
		showingBannerAd = flag;
	}

	/**
	 * Restores the ad tracker's counters from shared preferences; any exception is printed and
	 * swallowed, leaving the tracker as it was.
	 */
	public void loadData() {
		try {
			AdsTracker.getInstance().loadData(SharedPreference.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the ad tracker's state in one batched edit of the ADS preference file; failures are
	 * printed and swallowed.
	 */
	public void saveData() {
		try {
			SharedPreference.getInstance().batchUpdate(SharedPreference.PrefType.ADS, editor -> AdsTracker.getInstance().saveData(editor));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point. It must run before any other method that touches the activity or the AppLovin
	 * SDK.
	 */
	public void initialiseSDKs(final Activity currentActivity, final MediationCallbacks callbacks, final JSONObject mediationAdUnitListJSON) {
		// Stored first because the consent flow and every later AppLovin call read this field.
		activity = currentActivity;

		Constants.CurrentAppName = Util.getApplicationPackageName(currentActivity);
		try {
			// Both keys are optional; a missing install timestamp arrives as -1. A parse failure
			// skips the timestamp correction but not the rest of startup.
			testMode = mediationAdUnitListJSON.optBoolean("test_mode", false);
			long installTime = mediationAdUnitListJSON.optLong("installTimestamp", -1L);
			User.getInstance().checkAndCorrectInstallTimestamp(installTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Loads saved tracker state before initialisation so counters survive restarts.
		loadData();

		initialiseConsentFlow(callbacks);
	}

	/**
	 * Called from the AppLovin initialisation callback. The caching singletons are initialised
	 * before AppLovin's features and the placement table, which read their settings.
	 */
	private void initialiseFeature(Activity activity) {
		BannerCaching.getInstance().init();
		AdCaching.getInstance().init();
		applovinMediation.initialiseFeatures(activity);
		checkAdTypeStatusesPerAdPlacement();
	}

	/**
	 * The privacy settings must be applied before initialize() is called on the SDK, which is why
	 * they come first.
	 */
	private void initialiseConsentFlow(final MediationCallbacks callbacks) {
		String policyUrl = Constants.GetAppPrivacyPolicy();
		// An empty policy URL skips the terms and privacy flow entirely, including the test mode
		// settings below.
		if (!policyUrl.equals("")) {
			AppLovinSdk.getInstance(activity).getSettings().getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
			AppLovinSdk.getInstance(activity).getSettings().getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(policyUrl));

			// Test mode forces the GDPR geography so the consent flow can be exercised from
			// anywhere.
			if (testMode) {
				AppLovinSdk.getInstance(activity).getSettings().getTermsAndPrivacyPolicyFlowSettings().setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR);
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
					String advertisingId = adInfo.getId();
					if (advertisingId != null) {
						// Registers this device as a test device: the advertising ID is hashed
						// with SHA-256 and Base64 encoded without line wraps. Any failure, such as
						// the ID being unavailable, only skips this step.
						MessageDigest digest = MessageDigest.getInstance("SHA-256");
						byte[] hash = digest.digest(advertisingId.getBytes(StandardCharsets.UTF_8));
						String hashedAdvertisingId = Base64.encodeToString(hash, Base64.NO_WRAP);
						AppLovinSdk.getInstance(activity).getSettings().setExtraParameter("google_test_device_hashed_id", hashedAdvertisingId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String sdkKey = ApplovinAdUnits.getAppKey();
		// With no valid SDK key the method returns before initialize(), so onSdkInitialised and
		// the mediations never start.
		if (!Util.isValidString(sdkKey))
			return;

		AppLovinSdk.getInstance(activity).getSettings().setCreativeDebuggerEnabled(false);

		AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey, activity)
				.setMediationProvider("max").build();

		// All remaining startup happens inside this callback, so nothing after this call may
		// assume AppLovin is ready.
		AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
			@Override
			public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
				// Notifies the caller first, through forwardUnityEvent, so the notification is off
				// the main thread if this callback runs there.
				MediationBridge.forwardUnityEvent(callbacks::onSdkInitialised);

				AdsTracker.getInstance().setMediationInited();
				// The country code from AppLovin's configuration is copied into both user objects
				// so either can read it.
				User.getInstance().userData.countryCode = AppLovinSdk.getInstance(activity).getConfiguration().getCountryCode();

				com.mirevik.common.supplemental.user.User.INSTANCE.setCountryCode(AppLovinSdk.getInstance(activity).getConfiguration().getCountryCode());

				initialiseFeature(activity);
				// The mediations are initialised only after the A/B client has finished, so its
				// values are in place before any ads load.
				AdsAbInfraClient.INSTANCE.initialise(() -> {
					checkAndInitialiseMediations(callbacks);
					return Unit.INSTANCE;
				});

			}
		});
	}

	/**
	 * The ironSource switch is read from runtime data: a JSON object whose "builds" value lists
	 * build numbers joined by underscores. For example, "101_105" becomes [101, 105], and
	 * ironSource starts only when the app's build number is 101 or 105.
	 */
	private void checkAndInitialiseMediations(MediationCallbacks callbacks) {
		boolean isIronSourceSwitchOn = false;
		try {
			String LoadedMediationSwitch = Runtimes.getInstance().getRuntimeData("admon_is_mediation_switch");
			JSONObject mediationSwitchJSON = new JSONObject(LoadedMediationSwitch);
			if (Util.isValidJSONObject(mediationSwitchJSON)) {
				String buildNos = mediationSwitchJSON.optString("builds", "");
				List<Integer> buildsList = Util.parseStringToIntList(buildNos, "_");
				isIronSourceSwitchOn = buildsList.contains(Util.getBuildNumber(activity));
			}
		} catch (Exception e) {
			Log.e("MireVikSDK", "Mediation: MediationBridge: checkAndInitialiseMediations: exception: " + e.getMessage());
		}

		// Consent is read once here and passed to both mediations, so both start with the same
		// status.
		boolean consentGranted = isConsentGranted(activity);

		//Init Applovin
		applovinMediation.initialiseApplovin(activity, consentGranted, callbacks);

		//Init IS
		if (isIronSourceSwitchOn)
			ironSourceMediation.initialiseIronSource(activity, consentGranted, callbacks);

		// Advertiser ID collection in the Facebook SDK is enabled only when consent counts as
		// granted.
		if (consentGranted)
			FacebookManager.getInstance().enableAdvertiserIdCollection();
	}

	public void showMediationDebugger() {
		// The debugger is available only in the staging environment; every other environment
		// returns silently.
		if (com.mirevik.common.supplemental.Constants.INSTANCE.getENV() != Env.STAGING) {
			return;
		}

		applovinMediation.showMediationDebugger();
	}

	/**
	 * Reads the status from the Google User Messaging Platform. NOT_REQUIRED, OBTAINED and UNKNOWN
	 * all count as granted, so only REQUIRED returns false.
	 */
	private boolean isConsentGranted(Activity activity) {
		ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
		int consentStatus = consentInformation.getConsentStatus();
		Logger.d("MireVikSDK", "Mediation: isConsentGranted: " + consentStatus);

		return (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED
				|| consentStatus == ConsentInformation.ConsentStatus.OBTAINED
				|| consentStatus == ConsentInformation.ConsentStatus.UNKNOWN);
	}

	/**
	 * True only when AppLovin's configuration places the user in the GDPR geography, which test
	 * mode also forces.
	 */
	public boolean shouldShowGDPRConsentDialog() {
		return AppLovinSdk.getInstance(activity).getConfiguration().getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
	}

	/**
	 * Re-shows AppLovin's consent dialog to an existing user. Errors are only logged, and nothing
	 * else changes on failure.
	 */
	public void showGDPRConsentDialog() {
		boolean shouldShowGDPRConsentDialog = shouldShowGDPRConsentDialog();
		if (!shouldShowGDPRConsentDialog)
			return;

		AppLovinSdk.getInstance(activity).getCmpService().showCmpForExistingUser(activity, error -> {
			if (error != null) {
				Log.e("MireVikSDK", "Mediation: error in showGDPRConsentDialog: " + error.getMessage());
			}
		});
	}

	/**
	 * Both lifecycle hooks forward the same activity to both mediations, ironSource first.
	 */
	public void onResume(final Activity activity) {
		ironSourceMediation.onResume(activity);
		applovinMediation.onResume(activity);
	}

	public void onPause(final Activity activity) {
		// Tracker state is persisted before the mediations pause, so counters are saved even if
		// pausing fails.
		saveData();
		ironSourceMediation.onPause(activity);
		applovinMediation.onPause(activity);
	}


	/*
		Common methods for all the ad types and Mediations
	 */
	public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
		// The "_max" check runs first, so a name containing both "_max" and "_is" is routed to
		// AppLovin. A name matching neither returns null.
		if (isApplovinAdUnitName(adUnitName))
			return applovinMediation.getAdUnitForAdUnitName(adUnitName);
		else if (isIronSourceAdUnitName(adUnitName))
			return ironSourceMediation.getAdUnitForAdUnitName(adUnitName);

		return null;
	}

	private boolean isApplovinAdUnitName(String adUnitName) {
		return adUnitName.contains("_max");
	}

	private boolean isIronSourceAdUnitName(String adUnitName) {
		return adUnitName.contains("_is");
	}

	/**
	 * Returns a 1-based CPM rank within the unit's ad type, or -1 for a null unit or an ad type
	 * other than "interstitial" or "rewarded_video".
	 */
	public int getRankOfAdInAdType(MediationAdUnit mediationAdUnit) {
		if (mediationAdUnit == null)
			return -1;

		return switch (mediationAdUnit.getMediationAdType()) {
			case "interstitial" -> getRankOfAdInItAdType(mediationAdUnit);
			case "rewarded_video" -> getRankOfAdInRvAdType(mediationAdUnit);
			default -> -1;
		};
	}

	public boolean showBannerAd() {

		// Already showing: returns true without counting a request or asking AppLovin again.
		if (showingBannerAd) return true;

		AdsTracker.getInstance().incBannerPlacementViewRequestCount();
		// The intent flag is set before the show call, so it stays true even if AppLovin has no
		// banner ready.
		shouldShowBannerAd = true;
		return applovinMediation.showBannerAd();
	}

	/**
	 * Clears the intent flag only; showingBannerAd is left for the setter to update.
	 */
	public boolean hideBannerAd() {
		shouldShowBannerAd = false;
		return applovinMediation.hideBannerAd();
	}


	/*
		Interstitial Ad Type specific methods only for all the Mediations
	 */

	public int getNumAdsLoadedForItAdType() {
		// Interstitial ad-type queries go to AppLovin only; ironSource units are not counted here.
		return applovinMediation.getNumAdsLoadedForItAdType();
	}

	/**
	 * ironSource and unrouted units always report not loaded.
	 */
	public boolean isItAdTypeLoaded(MediationAdUnit mediationAdUnit) {
		if (mediationAdUnit == null) return false;

		if (isApplovinAdUnitName(mediationAdUnit.getAdUnitName()))
			return applovinMediation.isItAdTypeLoaded(mediationAdUnit);

		return false;
	}

	public List<String> getItAdTypeAdUnitNames() {
		return applovinMediation.getItAdTypeAdUnitNames();
	}

	public List<MediationAdUnit> getItAdTypeAdUnits() {
		return applovinMediation.getItAdTypeAdUnits();
	}

	/**
	 * Null units are kept as null entries, so the list stays the same length and order as the
	 * source list.
	 */
	public List<SdkAdUnit> getItAdTypeSdkAdUnits() {
		List<SdkAdUnit> itAdUnits = new ArrayList<>();
		for (MediationAdUnit itAdUnit : getItAdTypeAdUnits()) {
			itAdUnits.add((itAdUnit == null ? null : itAdUnit.getSdkAdUnit()));
		}
		return itAdUnits;
	}

	/**
	 * Sorts a copy of AppLovin's interstitial ad-type names by interstitial CPM, highest first,
	 * with unknown names last. It then returns the 1-based position of the matching name, or -1.
	 * With CPMs A=4.0, B=6.0 and C unknown, the order is B, A, C, so A has rank 2.
	 */
	public int getRankOfAdInItAdType(final MediationAdUnit mediationAdUnit) {

		List<String> itAdTypeAdUnitNames = applovinMediation.getItAdTypeAdUnitNames();
		List<String> arrayList = new ArrayList<>(itAdTypeAdUnitNames);
		arrayList.sort((u1, u2) -> {
			MediationAdUnit au1 = getAdUnitForAdUnitName(u1);
			MediationAdUnit au2 = getAdUnitForAdUnitName(u2);

			if (au1 == null && au2 == null) {
				return 0; // a is equal to b
			} else if (au1 == null) {
				return 1; // b is greater than a
			} else if (au2 == null) {
				return -1; // a is greater than b
			} else {
				return Double.compare(au2.getCpm("interstitial"), au1.getCpm("interstitial")); // Compare in descending order
			}
		});

		int rank = 1;
		for (String adUnitName : arrayList) {
			MediationAdUnit mediationAdUnitN = getAdUnitForAdUnitName(adUnitName);
			// The unit is matched by name, not by reference, so a different instance with the same
			// name still gets a rank.
			if (mediationAdUnitN != null && mediationAdUnit.getAdUnitName().equals(mediationAdUnitN.getAdUnitName())) {
				return rank;
			}
			rank++;
		}
		return -1;
	}


	/*
		Interstitial Ad Placement Specific Methods for all the SDKs
	 */

	public double getMaxLoadedCpmForItPlacement() {
		// Placement queries below also use AppLovin only; ironSource takes part only in the
		// availability checks and the show methods.
		return applovinMediation.getMaxLoadedCpmForItAdPlacement();
	}

	public List<String> getSortedAdUnitNamesForItAdPlacement() {

		return applovinMediation.getSortedAdUnitNamesForInterstitial();
	}

	/**
	 * True when either mediation has an interstitial ready, so a caller can expect
	 * showInterstitialAd to have something to try.
	 */
	public boolean isInterstitialAdAvailable() {
		return applovinMediation.isInterstitialAdAvailable() || ironSourceMediation.isInterstitialAdAvailable();
	}

	public boolean showInterstitialAd() {
		// The funnel event is built only for the sampled fraction of users, and records whether
		// each placement type had an ad at request time.
		if (TrackingFractions.INSTANCE.shouldFireTracking("ad_funnel")) {
			TrackerShared trackerShared = new TrackerShared();
			trackerShared.parent = "feature";
			trackerShared.s1 = "ad_funnel";
			trackerShared.s2 = "game_view_request";
			trackerShared.s3 = "interstitial";
			trackerShared.s4 = isInterstitialAdAvailable() + "";
			trackerShared.s5 = isRewardedVideoAdAvailable() + "";
			TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
		}

		// Counters and parameter resets happen before any show attempt, so a request is counted
		// even when no ad is shown.
		resetCachingParams();

		AdCaching.getInstance().incItAdPlacementViewRequests();
		AdsTracker.getInstance().incInterstitialPlacementViewRequestCount();

		//fallback logic if only one mediation ad available
		boolean isIronSourceAdAvailable = ironSourceMediation.isInterstitialAdAvailable();
		// If ironSource has nothing, AppLovin alone decides the result, even when it has nothing
		// either. If AppLovin has nothing, ironSource decides.
		if (!isIronSourceAdAvailable) {
			return applovinMediation.showInterstitialAd();
		}
		boolean isAppLovinAdAvailable = applovinMediation.isInterstitialAdAvailable();
		if (!isAppLovinAdAvailable) {
			return ironSourceMediation.showInterstitialAd();
		}

		//From here on when both IS and AL interstitial are available, choose the one with highest cpm
		List<String> applovinAdUnitNames = applovinMediation.getAdUnitNamesForInterstitial();
		List<String> ironSourceAdUnitNames = ironSourceMediation.getAdUnitNamesForInterstitial();

		List<String> adUnitNames = new ArrayList<>();
		adUnitNames.addAll(applovinAdUnitNames);
		adUnitNames.addAll(ironSourceAdUnitNames);
		// The merged names are sorted by interstitial CPM, highest first. For example, AppLovin
		// 5.0 and 2.0 with ironSource 3.5 are tried in the order 5.0, 3.5, 2.0.
		adUnitNames.sort((u1, u2) -> {
			MediationAdUnit au1 = getAdUnitForAdUnitName(u1);
			MediationAdUnit au2 = getAdUnitForAdUnitName(u2);

			if (au1 == null && au2 == null) {
				return 0; // a is equal to b
			} else if (au1 == null) {
				return 1; // b is greater than a
			} else if (au2 == null) {
				return -1; // a is greater than b
			} else {
				return Double.compare(au2.getCpm("interstitial"), au1.getCpm("interstitial")); // Compare in descending order
			}
		});

		boolean returnVal;

		for (String adUnitName : adUnitNames) {
			MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
			if (adUnit != null)
				Logger.d("MireVikSDK", "Mediation: showInterstitialAd: adUnit cpm data:" + adUnitName + " " + adUnit.getCpm() + " " + adUnit.getCpm("interstitial"));
		}

		// Each unit is offered alone, in CPM order; the first mediation that accepts ends the loop
		// with true.
		for (String adUnitName : adUnitNames) {
			MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);

			// A name with no unit stops the whole attempt with false. The comparator sorts such
			// names last, so every known unit has been tried before this point.
			if (adUnit == null)
				return false;

			returnVal = false;

			if (isApplovinAdUnitName(adUnitName)) {
				returnVal = applovinMediation.showAnyFullScreenAd(Collections.singletonList(adUnitName), "interstitial");
			} else if (isIronSourceAdUnitName(adUnitName)) {
				returnVal = ironSourceMediation.showAnyFullScreenAd(Collections.singletonList(adUnitName), "interstitial");
			}

			if (returnVal)
				return true;
		}

		return false;
	}

	private List<MediationAdUnit> getItAdPlacementAdUnits() {
		return applovinMediation.getItAdPlacementAdUnits();
	}

	/**
	 * Same null-preserving conversion as the ad-type list, but for the interstitial placement's
	 * units.
	 */
	public List<SdkAdUnit> getItAdPlacementSdkAdUnits() {
		List<SdkAdUnit> itAdUnits = new ArrayList<>();
		for (MediationAdUnit itAdUnit : getItAdPlacementAdUnits()) {
			itAdUnits.add((itAdUnit == null ? null : itAdUnit.getSdkAdUnit()));
		}
		return itAdUnits;
	}

	/**
	 * Like getRankOfAdInItAdType, but it ranks within AppLovin's interstitial placement names
	 * instead of its ad-type names. Because of that, the same unit can rank differently in the
	 * two.
	 */
	public int getRankOfAdInItAdPlacement(MediationAdUnit mediationAdUnit) {
		List<String> applovinAdUnitNamesList = applovinMediation.getAdUnitNamesForInterstitial();
		// Create a copy of the original list
		List<String> arrayList = new ArrayList<>(applovinAdUnitNamesList);

		// Sort the copy by cpm in descending order
		arrayList.sort((u1, u2) -> {
			MediationAdUnit au1 = getAdUnitForAdUnitName(u1);
			MediationAdUnit au2 = getAdUnitForAdUnitName(u2);

			if (au1 == null && au2 == null) {
				return 0; // a is equal to b
			} else if (au1 == null) {
				return 1; // b is greater than a
			} else if (au2 == null) {
				return -1; // a is greater than b
			} else {
				return Double.compare(au2.getCpm("interstitial"), au1.getCpm("interstitial"));
			}
		});
		int rank = 1;
		for (String adUnitName : arrayList) {
			MediationAdUnit mediationAdUnitN = getAdUnitForAdUnitName(adUnitName);
			if (mediationAdUnitN != null && mediationAdUnit.getAdUnitName().equals(mediationAdUnitN.getAdUnitName())) {
				return rank;
			}
			rank++;
		}
		return -1; // If the AdUnit object is not found in the List
	}


	/*
		Rewarded Video Ad Type specific methods only for all the Mediations
	 */

	public int getNumAdsLoadedForRvAdType() {
		// AppLovin only, as with the interstitial counterpart.
		return applovinMediation.getNumAdsLoadedForRvAdType();
	}

	/**
	 * Only AppLovin names can report loaded; everything else returns false.
	 */
	public boolean isRvAdTypeLoaded(MediationAdUnit mediationAdUnit) {
		if (mediationAdUnit == null) return false;

		if (isApplovinAdUnitName(mediationAdUnit.getAdUnitName()))
			return applovinMediation.isRvAdTypeLoaded(mediationAdUnit);

		return false;
	}

	public List<String> getRvAdTypeAdUnitNames() {
		return applovinMediation.getRvAdTypeAdUnitNames();
	}

	public List<MediationAdUnit> getRvAdTypeAdUnits() {
		return applovinMediation.getRvAdTypeAdUnits();
	}

	public List<SdkAdUnit> getRvAdTypeSdkAdUnits() {
		List<SdkAdUnit> rvAdUnits = new ArrayList<>();
		for (MediationAdUnit rvAdUnit : getRvAdTypeAdUnits()) {
			rvAdUnits.add((rvAdUnit == null ? null : rvAdUnit.getSdkAdUnit()));
		}
		return rvAdUnits;
	}

	/**
	 * Same descending interstitial-style ranking, but keyed by rewarded_video CPM over AppLovin's
	 * rewarded ad-type names.
	 */
	public int getRankOfAdInRvAdType(final MediationAdUnit mediationAdUnit) {

		List<String> rvAdTypeAdUnitNames = applovinMediation.getRvAdTypeAdUnitNames();
		List<String> arrayList = new ArrayList<>(rvAdTypeAdUnitNames);
		arrayList.sort((u1, u2) -> {
			MediationAdUnit au1 = getAdUnitForAdUnitName(u1);
			MediationAdUnit au2 = getAdUnitForAdUnitName(u2);

			if (au1 == null && au2 == null) {
				return 0; // a is equal to b
			} else if (au1 == null) {
				return 1; // b is greater than a
			} else if (au2 == null) {
				return -1; // a is greater than b
			} else {
				return Double.compare(au2.getCpm("rewarded_video"), au1.getCpm("rewarded_video")); // Compare in descending order
			}
		});

		int rank = 1;
		for (String adUnitName : arrayList) {
			MediationAdUnit mediationAdUnitN = getAdUnitForAdUnitName(adUnitName);
			if (mediationAdUnitN != null && mediationAdUnit.getAdUnitName().equals(mediationAdUnitN.getAdUnitName())) {
				return rank;
			}
			rank++;
		}
		return -1;
	}


	/*
		Rewarded Video Ad Placement Specific Methods for all the SDKs
	 */

	public boolean isRewardedVideoAdAvailable() { //to check if atleast one rvAdPlacementAdUnit is loaded in any of the mediations

		// True when either mediation has a rewarded ad ready.
		return applovinMediation.isRewardedVideoAdAvailable() || ironSourceMediation.isRewardedVideoAdAvailable();
	}

	public boolean showRewardedVideoAd() { //to show the best optimal loaded ad in any of the mediations
		if (TrackingFractions.INSTANCE.shouldFireTracking("ad_funnel")) {
			TrackerShared trackerShared = new TrackerShared();
			trackerShared.parent = "feature";
			trackerShared.s1 = "ad_funnel";
			trackerShared.s2 = "game_view_request";
			trackerShared.s3 = "rewarded_video";
			trackerShared.s4 = isInterstitialAdAvailable() + "";
			trackerShared.s5 = isRewardedVideoAdAvailable() + "";
			TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
		}

		// As with interstitials, the reset and counters come before any show attempt.
		resetCachingParams();

		AdCaching.getInstance().incRvAdPlacementViewRequests();
		AdsTracker.getInstance().incRewardedVideoPlacementViewRequestCount();

		//fallback logic if only one mediation ad available
		boolean isIronSourceAdAvailable = ironSourceMediation.isRewardedVideoAdAvailable();
		// A single-mediation fallback that mirrors showInterstitialAd.
		if (!isIronSourceAdAvailable) {
			return applovinMediation.showRewardedVideoAd();
		}
		boolean isAppLovinAdAvailable = applovinMediation.isRewardedVideoAdAvailable();
		if (!isAppLovinAdAvailable) {
			return ironSourceMediation.showRewardedVideoAd();
		}

		//From here on when both IS and AL rewarded video are available, choose the one with highest cpm
		List<String> applovinAdUnitNames = applovinMediation.getAdUnitNamesForRewardedVideo();
		List<String> ironSourceAdUnitNames = ironSourceMediation.getAdUnitNamesForRewardedVideo();

		List<String> adUnitNames = new ArrayList<>();
		adUnitNames.addAll(applovinAdUnitNames);
		adUnitNames.addAll(ironSourceAdUnitNames);
		// This sort uses getCpm() with no ad type, unlike the interstitial path, so the order
		// follows each unit's general CPM.
		adUnitNames.sort((u1, u2) -> {
			MediationAdUnit au1 = getAdUnitForAdUnitName(u1);
			MediationAdUnit au2 = getAdUnitForAdUnitName(u2);

			if (au1 == null && au2 == null) {
				return 0; // a is equal to b
			} else if (au1 == null) {
				return 1; // b is greater than a
			} else if (au2 == null) {
				return -1; // a is greater than b
			} else {
				return Double.compare(au2.getCpm(), au1.getCpm()); // Compare in descending order
			}
		});

		boolean returnVal;

		for (String adUnitName : adUnitNames) {
			MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
			if (adUnit != null)
				Logger.d("MireVikSDK", "Mediation: showRewardedVideoAd: adUnit cpm data:" + adUnitName + " " + adUnit.getCpm());
		}

		for (String adUnitName : adUnitNames) {
			MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);

			// Names with no unit are sorted last, so reaching one ends the attempt with false
			// after all known units were tried.
			if (adUnit == null)
				return false;

			returnVal = false;

			if (isApplovinAdUnitName(adUnitName)) {
				returnVal = applovinMediation.showAnyFullScreenAd(Collections.singletonList(adUnitName), "rewarded_video");
			} else if (isIronSourceAdUnitName(adUnitName)) {
				returnVal = ironSourceMediation.showAnyFullScreenAd(Collections.singletonList(adUnitName), "rewarded_video");
			}

			if (returnVal)
				return true;
		}

		return false;
	}

	private List<MediationAdUnit> getRvAdPlacementAdUnits() {
		return applovinMediation.getRvAdPlacementAdUnits();
	}


	public List<SdkAdUnit> getRvAdPlacementSdkAdUnits() {
		List<SdkAdUnit> rvAdUnits = new ArrayList<>();
		for (MediationAdUnit rvAdUnit : getRvAdPlacementAdUnits()) {
			rvAdUnits.add((rvAdUnit == null ? null : rvAdUnit.getSdkAdUnit()));
		}
		return rvAdUnits;
	}

	/**
	 * Ranks within AppLovin's rewarded placement names by rewarded_video CPM, 1-based, or -1 when
	 * the name is absent.
	 */
	public int getRankOfAdInRvAdPlacement(MediationAdUnit mediationAdUnit) {
		List<String> applovinAdUnitNamesList = applovinMediation.getAdUnitNamesForRewardedVideo();
		// Create a copy of the original list
		List<String> arrayList = new ArrayList<>(applovinAdUnitNamesList);

		// Sort the copy by cpm in descending order
		arrayList.sort((u1, u2) -> {
			MediationAdUnit au1 = getAdUnitForAdUnitName(u1);
			MediationAdUnit au2 = getAdUnitForAdUnitName(u2);

			if (au1 == null && au2 == null) {
				return 0; // a is equal to b
			} else if (au1 == null) {
				return 1; // b is greater than a
			} else if (au2 == null) {
				return -1; // a is greater than b
			} else {
				return Double.compare(au2.getCpm("rewarded_video"), au1.getCpm("rewarded_video"));
			}
		});
		int rank = 1;
		for (String adUnitName : arrayList) {
			MediationAdUnit mediationAdUnitN = getAdUnitForAdUnitName(adUnitName);
			if (mediationAdUnitN != null && mediationAdUnit.getAdUnitName().equals(mediationAdUnitN.getAdUnitName())) {
				return rank;
			}
			rank++;
		}
		return -1; // If the AdUnit object is not found in the List
	}

	/**
	 * Counts loaded ads of both types, because the rewarded placement accepts interstitial and
	 * rewarded ads (see checkAdTypeStatusesPerAdPlacement). The counts come from the bridge that
	 * the Mediation singleton holds, not necessarily this one. For example, 2 interstitials and 1
	 * rewarded ad give 3.
	 */
	public int getNumAdsLoadedForRvAdPlacement() {
		int interstitialAdsLoaded = Mediation.getInstance().getMediationBridgeInstance().getNumAdsLoadedForItAdType();
		int rewardedVideoAdsLoaded = Mediation.getInstance().getMediationBridgeInstance().getNumAdsLoadedForRvAdType();
		return interstitialAdsLoaded + rewardedVideoAdsLoaded;
	}


	/*
		AppOpen specific methods only for all the Mediations
	 */
	public boolean isAppOpenAdAvailable() {
		// App-open ads exist only in the AppLovin mediation.
		return applovinMediation.isAppOpenAdAvailable();
	}

	public boolean showAppOpenAd() {
		return applovinMediation.showAppOpenAd();
	}

	/**
	 * Only AppLovin units can be destroyed here; any other unit returns false without action.
	 */
	public boolean destroyAd(MediationAdUnit mediationAdUnit) {
		if (mediationAdUnit == null) return false;

		String adUnitName = mediationAdUnit.getAdUnitName();

		if (isApplovinAdUnitName(adUnitName))
			return applovinMediation.destroyAd(mediationAdUnit);

		return false;
	}

	/**
	 * Tells the ads core which ad types each placement may use, each with a flag and a number. The
	 * interstitial placement always accepts interstitials with 1; it accepts rewarded ads only
	 * when ad caching enables them, with the number supplied by AdCaching. The rewarded placement
	 * accepts both types with 1.
	 */
	private void checkAdTypeStatusesPerAdPlacement() {
		HashMap<String, PlacementData> itAdTypeStatusesInItAdPlacement = new HashMap<>();

		itAdTypeStatusesInItAdPlacement.put("interstitial", new PlacementData(true, 1));
		boolean isRvAdTypeOnInItAdPlacement = AdCaching.getInstance().getAdCachingIsRvAdTypeOnForItPlacement();
		if (isRvAdTypeOnInItAdPlacement)
			itAdTypeStatusesInItAdPlacement.put("rewarded_video", new PlacementData(true, AdCaching.getInstance().getAdCachingRvAdTypeMultiplierForItPlacement()));
		else
			itAdTypeStatusesInItAdPlacement.put("rewarded_video", new PlacementData(false, 1)); //Rv Ads should not be loaded in It Ad Placement

		Ads.INSTANCE.updateEachAdTypeStatusInItAdPlacement(itAdTypeStatusesInItAdPlacement);

		HashMap<String, PlacementData> rvAdTypeStatusesInRvAdPlacement = new HashMap<>();

		rvAdTypeStatusesInRvAdPlacement.put("interstitial", new PlacementData(true, 1));
		rvAdTypeStatusesInRvAdPlacement.put("rewarded_video", new PlacementData(true, 1));

		Ads.INSTANCE.updateEachAdTypeStatusInRvAdPlacement(rvAdTypeStatusesInRvAdPlacement);
	}

	/**
	 * Called per impression with its revenue. Interstitial and rewarded impressions always fire
	 * their Adjust base event. Banners increment a persistent counter and fire only on multiples
	 * of 10: going from 9 to 10 fires, from 10 to 11 does not.
	 */
	public void fireAdPlacementAdjustEvent(String adType, double revenue) {
		String customEventToken = null;
		switch (adType) {
			case "banner":
				User.getInstance().userData.numBnImpsSeen++;
				int numBnImpsSeen = User.getInstance().userData.numBnImpsSeen;
				if (numBnImpsSeen > 0 && numBnImpsSeen % 10 == 0) {
					customEventToken = AdjustConstants.getBaseEventTokenForApp("banner_ad_placement"); //send base event for every 10th banner impression
				}
				break;
			case "interstitial":
				customEventToken = AdjustConstants.getBaseEventTokenForApp("interstitial_ad_placement");
				break;
			case "rewarded_video":
				customEventToken = AdjustConstants.getBaseEventTokenForApp("rewarded_ad_placement");
				break;
		}

		// Unknown ad types leave the token null and skip Adjust, but their revenue is still
		// forwarded below.
		if (customEventToken != null)
			AdjustBridge.getInstance().triggerCustomEvent(customEventToken);

		// Revenue goes to every tracker whether or not an Adjust event fired.
		EventsTracker.getInstance().updateDataForAdPlacement(adType, revenue);
		RuntimeBasedEvents.INSTANCE.updateAdRevenue(revenue);
		FacebookAdRevEvents.INSTANCE.updateAdRevenue(adType, revenue);
		Web2AppEvents.INSTANCE.updateAdRevenue(revenue);
		FirebaseAdRevEventsClient.INSTANCE.updateAdRevenue(adType, revenue);
	}

	/**
	 * The map is recreated if it has become null, so tracking always succeeds. A repeated name
	 * replaces its earlier entry.
	 */
	public void trackRequestInfoForAdUnitName(String adUnitName, AdRequestInfo requestInfo) {
		if (adRequestInfoPerAdUnit == null)
			adRequestInfoPerAdUnit = new HashMap<>();

		adRequestInfoPerAdUnit.put(adUnitName, requestInfo);
	}

	/**
	 * Returns null for both an unknown name and a missing map.
	 */
	public AdRequestInfo getRequestInfoForAdUnitName(String adUnitName) {
		if (adRequestInfoPerAdUnit == null)
			return null;
		return adRequestInfoPerAdUnit.get(adUnitName);
	}

	public void cleanupRequestInfoForAdUnitName(String adUnitName) {
		if (adRequestInfoPerAdUnit == null)
			return;
		adRequestInfoPerAdUnit.remove(adUnitName);
	}

	/**
	 * Threads for the shared pool. Because they are daemons, they do not keep the process alive.
	 */
	private static class SdkThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "MireVik: Native");
			thread.setDaemon(true);
			thread.setPriority(Thread.NORM_PRIORITY);
			// Uncaught exceptions on these threads are only logged, so one failing callback does
			// not go to the default handler.
			thread.setUncaughtExceptionHandler((t, e) -> {
				Log.e("MireVikSDK", "Mediation: SdkThreadFactory: Caught unhandled exception", e);
			});
			return thread;
		}
	}

}
