/*
 * Tracks ad request counts and request, load and view times for the `RvAdType` ad type in one
 * process-wide object, and persists the counters through `PrefManager`. `loadData` reads the daily
 * request count, the watched count and the per-bucket request counts, and `saveData` writes them
 * back, storing the buckets as a JSON list of ints. `updateDailyInfo` reloads on a background
 * coroutine and zeroes the counters when a new day starts. The time getters subtract a stored
 * timestamp from the current time or from a later stored timestamp, and return 0 while the earlier
 * one is still unset.
 */
package com.mirevik.common.core.ads.model.adType

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.platformLog
import kotlin.concurrent.Volatile
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal object RvAdType {
    @Volatile
    internal var requestNumOfDay: Int = 0
    @Volatile
    internal var numAdsWatched: Int = 0
    @Volatile
    private var requestNumByLoadBucket: MutableList<Int> = MutableList(10) { 0 }

    /**
     * Each prev/current pair gives the gap between two consecutive events; a prev value of 0 means
     * no earlier event yet.
     */
    @Volatile
    internal var prevRequestTime: Long = 0
    @Volatile
    internal var requestTime: Long = 0
    @Volatile
    internal var prevLoadTime: Long = 0
    @Volatile
    internal var loadTime: Long = 0
    @Volatile
    internal var viewTime: Long = 0

    @Volatile
    internal var prevLoadBucket: Int = 0
    @Volatile
    internal var loadBucket: Int = 0

    @Volatile
    internal var lastAdCpm: Double = 0.0

    internal fun loadData() {
        requestNumOfDay = PrefManager.ads_rvAdType_RequestNumOfDay
        numAdsWatched = PrefManager.ads_rvAdType_NumAdsWatched

        // Falls back to ten empty buckets when nothing is stored or the stored value can't be parsed
        val savedBuckets = PrefManager.ads_rvAdType_RequestNumOfLoadBucket
        var decodedBuckets: List<Int> = MutableList(10) { 0 }
        try {
            if (!savedBuckets.isNullOrBlank()) {
                decodedBuckets = Json.decodeFromString(ListSerializer(Int.serializer()), savedBuckets)
            }
        } catch (e: Exception) {
        }
        // Copied into a mutable list so `incRequestNumByLoadBucket` can increment a decoded entry
        // in place.
        requestNumByLoadBucket = decodedBuckets.toMutableList()

        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: RvAdType: loadData: requestNumOfDay: $requestNumOfDay")
        }
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: RvAdType: loadData: numAdsWatched: $numAdsWatched")
        }
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: RvAdType: loadData: requestNumByLoadBucket: $requestNumByLoadBucket")
        }
    }

    internal fun saveData() {
        PrefManager.ads_rvAdType_RequestNumOfDay = requestNumOfDay
        PrefManager.ads_rvAdType_NumAdsWatched = numAdsWatched

        // An empty string is stored when encoding fails
        var encodedBuckets = ""
        try {
            encodedBuckets = Json.encodeToString(ListSerializer(Int.serializer()), requestNumByLoadBucket)
        } catch (e: Exception) {
        }
        // After a failed encode, the next `loadData` sees a blank value and falls back to ten zero
        // buckets.
        PrefManager.ads_rvAdType_RequestNumOfLoadBucket = encodedBuckets

        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: RvAdType: saveData: requestNumOfDay: $requestNumOfDay")
        }
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: RvAdType: saveData: numAdsWatched: $numAdsWatched")
        }
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: RvAdType: saveData: requestNumByLoadBucket: $requestNumByLoadBucket")
        }
    }


    internal fun updateDailyInfo(newDay: Boolean) {
        // Runs asynchronously, so the reset happens after this call returns. Loading first lets
        // the reset overwrite the loaded values, which reach preferences only when `saveData` next
        // runs.
        CoroutineManager.scopeFeatures.launch {
            loadData()
            if (newDay) {
                requestNumOfDay = 0
                requestNumByLoadBucket = MutableList(10) { 0 }
                numAdsWatched = 0
            }
        }
    }

    internal fun incRequestNumByLoadBucket(loadBucket: Int) {
        // A negative bucket, or one at or past the list size, is ignored; with ten buckets, bucket
        // 10 leaves every count unchanged.
        if (loadBucket >= 0 && requestNumByLoadBucket.size > loadBucket) {
            requestNumByLoadBucket[loadBucket]++
        }
    }


    internal fun getRequestNumByLoadBucket(loadBucket: Int): Int {
        if (loadBucket >= 0 && requestNumByLoadBucket.size > loadBucket) {
            return requestNumByLoadBucket[loadBucket]
        }
        // Out-of-range buckets read as 0 under the same bounds rule.
        return 0
    }

    internal fun getTimeFromPreviousRequest(): Long {
        // For example, `prevRequestTime` 1000 and a current timestamp of 1500 give 500.
        return if (prevRequestTime > 0) CoroutineManager.platform.curTimestamp - prevRequestTime else 0
    }

    /**
     * Measures against the stored `requestTime` rather than the clock, so the result stays fixed
     * until either timestamp changes.
     */
    internal fun getTimeBetweenPrevRequestAndCurRequest(): Long = if (prevRequestTime > 0) requestTime - prevRequestTime else 0
    internal fun getTimeFromPreviousLoad(): Long {
        return if (prevLoadTime > 0) CoroutineManager.platform.curTimestamp - prevLoadTime else 0
    }

    internal fun getTimeBetweenPrevLoadAndCurLoad(): Long = if (prevLoadTime > 0) loadTime - prevLoadTime else 0
    internal fun getTimeFromView(): Long {
        return if (viewTime > 0) CoroutineManager.platform.curTimestamp - viewTime else 0
    }

    internal fun getIsLoadBucketChanged(): Boolean = prevLoadBucket != loadBucket
}
