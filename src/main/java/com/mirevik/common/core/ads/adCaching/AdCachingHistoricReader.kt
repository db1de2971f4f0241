/*
 * Reads aggregate ad history from the historic database: impression counts per placement, per-day
 * average CPM and impressions over the last n DAU days, and fill rate over a window of recent load
 * results. Each method passes its queries to HistoricDatabaseManager.runDb. It falls back to a
 * default value when input is empty or out of range, when runDb yields null, or when anything
 * throws, and logs the exception through platformLog. The two averages also depend on
 * SessionManager.dauDay being past day 1.
 */
package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.core.historic.HistoricDatabaseManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.SessionManager
import kotlin.math.min

@Suppress("unused")
object AdCachingHistoricReader {

    internal suspend fun getCountOfImpsForAdPlacement(
        adPlacement: String
    ): Int {
        // An empty placement returns 0 without touching the database.
        if (adPlacement.isEmpty()) return 0
        return try {
            HistoricDatabaseManager.runDb { db ->
                if (adPlacement == "interstitial") {
                    db.adsStateQueries.selectItAdPlacementCount().executeAsOne()
                } else if (adPlacement == "rewarded_video") {
                    db.adsStateQueries.selectRvAdPlacementCount().executeAsOne()
                } else {
                    // Any placement other than the two matched names counts as 0 impressions.
                    0L
                }
            }?.toInt() ?: 0
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: AdCachingHistoricReader: getCountOfImpsForAdPlacement: exception adPlacement=$adPlacement: $e")
            0
        }
    }

    internal suspend fun getAvgCpmForAdPlacementForLastNDauDays(
        adPlacement: String,
        n: Int
    ): Double {
        if (adPlacement.isEmpty()) return 0.0
        if (n <= 0) return 0.0
        return try {
            val currentDay = SessionManager.dauDay.toLong()
            // On day 1 or earlier there are no past days to average, so 0.0 is returned before any
            // query runs.
            if (currentDay <= 1L) return 0.0
            HistoricDatabaseManager.runDb { db ->
                val cpmSum = db.adCachingQueries.getCpmSumForAdPlacementForLastNDauDays(
                    adPlacement, currentDay, n.toLong()
                ).executeAsOne()
                val activeDays = db.adCachingQueries.getCountOfPastNDauDaysWithSession(
                    currentDay, n.toLong()
                ).executeAsOne().toInt()
                // The divisor is the number of days in the window that had a session, capped at n,
                // not the window's calendar length. For example, n=7 with sessions on 4 of those
                // days and a CPM sum of 2.0 gives 2.0/4 = 0.5. With no active days the divisor is
                // 0, and 0.0 is returned instead of dividing.
                val divisor = min(n, activeDays)
                if (divisor > 0) cpmSum.toDouble() / divisor else 0.0
            } ?: 0.0
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: AdCachingHistoricReader: getAvgCpmForAdPlacementForLastNDauDays: exception adPlacement=$adPlacement n=$n: $e")
            0.0
        }
    }

    internal suspend fun getAvgImpsForAdPlacementForLastNDauDays(
        adPlacement: String,
        n: Int
    ): Double {
        if (adPlacement.isEmpty()) return 0.0
        if (n <= 0) return 0.0
        return try {
            val currentDay = SessionManager.dauDay.toLong()
            if (currentDay <= 1L) return 0.0
            HistoricDatabaseManager.runDb { db ->
                val totalImps = db.adCachingQueries.getImpCountForAdPlacementForLastNDauDays(
                    adPlacement, currentDay, n.toLong()
                ).executeAsOne()
                val activeDays = db.adCachingQueries.getCountOfPastNDauDaysWithSession(
                    currentDay, n.toLong()
                ).executeAsOne().toInt()
                // This uses the same divisor rule as the CPM average, so 30 impressions with n=7
                // and 5 active days gives 6.0.
                val divisor = min(n, activeDays)
                if (divisor > 0) totalImps.toDouble() / divisor else 0.0
            } ?: 0.0
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: AdCachingHistoricReader: getAvgImpsForAdPlacementForLastNDauDays: exception adPlacement=$adPlacement n=$n: $e")
            0.0
        }
    }

    /**
     * -1 => is not enough data
     *
     * @param adType RewardedVideo vs Interstitial
     * @param loadBucket AdLoadBucket
     * @param index: starts from 0. the sample of `count` entries is taken after skipping index * count most recent entries
     * @param count: how many most recent entries to get from the historic events database
     */
    internal suspend fun getFillRateForAdTypeAndAdLoadBucket(
        adType: String,
        loadBucket: Int,
        index: Int,
        count: Int
    ): Double {
        if (adType.isEmpty()) return 0.0
        // Invalid bucket or count returns 0.0 rather than the -1 not-enough-data marker.
        if (loadBucket == -1) return 0.0
        if (count <= 0) return 0.0
        return try {
            // The offset pages back through history and is computed as a Long. For example, index
            // 2 with count 10 skips the 20 most recent rows.
            val offset = count.toLong() * index
            val results = HistoricDatabaseManager.runDb { db ->
                db.adCachingQueries.getFillRateRowsForAdTypeAndAdLoadBucket(
                    adType,
                    loadBucket.toString(),
                    count.toLong(),
                    offset
                ).executeAsList()
            } ?: return -1.0
            // A window with fewer rows than count is not full, so it is reported as not enough
            // data.
            if (results.size < count) return -1.0
            // Only rows equal to 1 count as fills, so 7 such rows out of 10 gives 0.7.
            val trueCount = results.count { it == 1L }
            trueCount.toDouble() / count
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: AdCachingHistoricReader: getFillRateForAdTypeAndAdLoadBucket: exception adType=$adType loadBucket=$loadBucket index=$index count=$count: $e")
            -1.0
        }
    }

}
