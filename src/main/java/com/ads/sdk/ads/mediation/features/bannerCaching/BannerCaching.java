/*
 * Turns banner caching on or off for the user and supplies the banner reload and refresh
 * intervals. init runs only while multiple banners are running and an experiment variant other
 * than 0 is chosen. It loads that variant's settings into the runtime object and then compares the
 * user's calendar day with the minimum cohort. One lazily created instance holds the flag, and the
 * interval getters return the loaded values only once the flag is set.
 */
package com.ads.sdk.ads.mediation.features.bannerCaching;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.supplemental.user.User;

public class BannerCaching {

    /**
     * Volatile lets other threads see a fully built instance after the unlocked null check in
     * getInstance.
     */
    private static volatile BannerCaching bnCachingObj = null;
    private boolean featureEnabled = false;
    private final BannerCachingRuntime bnCachingRuntimeObj = new BannerCachingRuntime();

    private BannerCaching() {
    }

    public static BannerCaching getInstance() {
        if (bnCachingObj == null)
            synchronized (BannerCaching.class) {
                // The check is repeated under the lock so that two threads racing past the first
                // check cannot each create an instance.
                if (bnCachingObj == null) {
                    bnCachingObj = new BannerCaching();
                }
            }
        return bnCachingObj;
    }

    public void init() {
        if (Constants.GetIsMultipleBannerRunning()) {
            int expVarValue = ExperimentManager.getInstance().
                    getChosenVariant("bn_caching");
            // A variant of 0 skips loading, so the flag stays false and the getters return their
            // fallbacks.
            if (expVarValue != 0) {
                boolean success = bnCachingRuntimeObj.init(expVarValue);
                if (success)
                    checkEligibility();
            }
        }
    }

    public void checkEligibility() {
        Logger.d("MireVikSDK", "BnCaching: " +
                "checkEligibility: minCohort condition: " +
                User.getInstance().userData.calendarDay + " " +
                bnCachingRuntimeObj.minCohort);
        int userCohort = User.getInstance().userData.calendarDay;
        // With minCohort 14, calendar day 20 enables the feature and day 13 does not; a negative
        // minCohort never enables it, and nothing here sets the flag back to false.
        if (bnCachingRuntimeObj.minCohort >= 0 && userCohort >= bnCachingRuntimeObj.minCohort) {
            featureEnabled = true;
        }
    }

    public boolean getBannerCachingOn() {
        return featureEnabled;
    }

    public int getReloadInterval() {
        if (featureEnabled)
            return bnCachingRuntimeObj.reloadInterval;
        // This fallback differs from the runtime's own default of 3, which is used only when the
        // feature is on.
        return 5;
    }

    public int getRefreshInterval() {
        if (featureEnabled)
            return bnCachingRuntimeObj.refreshInterval;
        return 10;
    }
}
