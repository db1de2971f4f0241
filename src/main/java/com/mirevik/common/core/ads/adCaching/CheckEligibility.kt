/*
 * Decides whether two ad-caching behaviours switch on, setting flags on AdCachingCore.
 * Interstitial ads in the interstitial placement turn on after enough historic
 * interstitial-placement impressions and once the user's calendar day reaches a configured cohort.
 * Rewarded ads in the interstitial placement turn on after a config switch, cohort,
 * session-impression and 7-day usage tests. Code here only sets flags to true, and a flag already
 * on skips its check. Any exception is logged and swallowed.
 */
package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.User

internal suspend fun checkEligibility() {
    try {
        val dau = User.calendarDay
        // The historic count is read only while the flag is off, so this check stops running once
        // it passes.
        if (!AdCachingCore.isItAdTypeOnForItPlacement) {
            val itAdPlacementImps = AdCachingHistoricReader.getCountOfImpsForAdPlacement("interstitial")
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: AdCachingCore: checkEligibility: isItAdTypeOnForItPlacement check: imps=$itAdPlacementImps day=$dau")
            }
            // With 9 impressions the check stops here; 10 or more moves on to the cohort test.
            val minImpsForActivation = 10
            if (itAdPlacementImps >= minImpsForActivation) {
                val dayIn = dau
                val itAdTypeInItPlacementMinCohort = AdCachingRuntime.itAdTypeInItPlacementMinCohort

                // A negative min cohort keeps it off. With a min cohort of 3, day 2 stays off and
                // day 3 turns on.
                if (itAdTypeInItPlacementMinCohort >= 0 && itAdTypeInItPlacementMinCohort <= dayIn) {
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: AdCachingCore: checkEligibility: isItAdTypeOnForItPlacement: on")
                    }
                    AdCachingCore.isItAdTypeOnForItPlacement = true
                    AdCachingCore.featureOn = true
                    // The multipliers update runs only here, right after the flag is set.
                    AdCachingCore.checkAndUpdateItAdTypeMultipliersData()
                }
            }
        }

        // Returning here ends the function, so the rewarded check runs only while its flag is
        // false.
        if (AdCachingCore.isRvAdTypeOnForItPlacement) return
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: checkEligibility: isRvAdTypeOnForItPlacement check: day=$dau sessImps=${AdCachingCore.numRvAdPlacementImpsInSession}")
        }
        // Any switch value other than 1 leaves the rewarded behaviour off.
        if (AdCachingRuntime.rvAdTypeInItPlacementSwitch != 1) {
            return
        }

        if (dau < AdCachingRuntime.rvAdTypeInItPlacementMinCohort)
            return

        // Uses the in-session counter that countRvImpressionOnView increments.
        if (AdCachingCore.numRvAdPlacementImpsInSession < AdCachingRuntime.rvAdTypeInItPlacementMinRvPlacementImpsInSession)
            return

        val avgDailyRvPlacementImps =
            AdCachingHistoricReader.getAvgImpsForAdPlacementForLastNDauDays("rewarded_video", 7)
        val avgDailyItPlacementImps =
            AdCachingHistoricReader.getAvgImpsForAdPlacementForLastNDauDays("interstitial", 7)
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: checkEligibility: isRvAdTypeOnForItPlacement: rv=$avgDailyRvPlacementImps it=$avgDailyItPlacementImps")
        }
        // Enable when rewarded placement usage is low, either absolutely or relative to interstitial usage
        if (avgDailyRvPlacementImps < AdCachingRuntime.rvAdTypeInItPlacementMaxAvgRvPlacementImps ||
            ((avgDailyItPlacementImps > 0) && ((avgDailyRvPlacementImps / avgDailyItPlacementImps) < AdCachingRuntime.rvAdTypeInItPlacementMaxRvItRatio))
        ) {
            // The ratio test needs a positive interstitial average, so with none only the absolute
            // rewarded test can switch this on.
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: AdCachingCore: checkEligibility: isRvAdTypeOnForItPlacement: on")
            }
            AdCachingCore.isRvAdTypeOnForItPlacement = true
            AdCachingCore.featureOn = true
        }
    } catch (e: Exception) {
        // A flag set before the failure stays set.
        platformLog("MireVikSDK: Kmp: AdCachingCore: checkEligibility: exception: $e")
    }
}
