/*
 * Tracks daily request and watch counts for ItAdType, a request tally per load bucket, and the
 * times of the latest and previous request, load and view. The counters are persisted through
 * PrefManager, with the bucket list stored as a JSON array string. Timestamps, bucket indices and
 * lastAdCpm stay in memory only. updateDailyInfo reloads the stored values on a background
 * coroutine and zeroes them on a new day. The time helpers subtract an earlier stamp from
 * CoroutineManager.platform.curTimestamp or from the matching current stamp, and return 0 until
 * that earlier stamp has been set.
 */
package com.mirevik.common.core.ads.model.adType

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal object ItAdType
{
    // ========================================================================
    // App Store
    // ========================================================================
    @Volatile
    internal var requestNumOfDay: Int = 0

    // @JvmField exposes this as a plain field on the JVM with no getter or setter. It starts as
    // ten zero buckets, indexed by load bucket.
    @JvmField
    @Volatile
    internal var requestNumByLoadBucket: MutableList<Int> = MutableList(10) { 0 }

    @Volatile
    internal var numAdsWatched: Int = 0


    // ========================================================================
    // No Store
    // ========================================================================
    @Volatile
    internal var requestTime: Long = 0L

    @Volatile
    internal var viewTime: Long = 0L

    @Volatile
    internal var prevRequestTime: Long = 0L

    @Volatile
    internal var prevLoadBucket: Int = 0

    @Volatile
    internal var loadTime: Long = 0L

    @Volatile
    internal var prevLoadTime: Long = 0L

    @Volatile
    internal var loadBucket: Int = 0

    @Volatile
    internal var lastAdCpm: Double = 0.0


    // ========================================================================
    // App Store Data
    // ========================================================================
    internal fun loadData()
    {
        requestNumOfDay = PrefManager.ads_itAdType_RequestNumOfDay
        numAdsWatched = PrefManager.ads_itAdType_NumAdsWatched

        val storedRequestNumByLoadBucket = PrefManager.ads_itAdType_RequestNumOfLoadBucket
        // Ten zeros are the fallback when nothing is stored or decoding fails.
        var loadedRequestNumByLoadBucket: List<Int> = MutableList(10) { 0 }
        try
        {
            // A null or blank string skips decoding, and that includes the empty value saveData
            // writes after an encode failure.
            if (!storedRequestNumByLoadBucket.isNullOrBlank())
            {
                loadedRequestNumByLoadBucket = Json.decodeFromString(ListSerializer(Int.serializer()), storedRequestNumByLoadBucket)
            }
        }
        catch (e: Exception)
        {
            // Keep the default buckets when the stored value can't be parsed
        }
        // The decoded list is used at whatever length it has. For example, a stored "[2,5,1]"
        // gives three buckets, so indices 3 to 9 are then ignored by incRequestNumByLoadBucket and
        // read as 0.
        requestNumByLoadBucket = loadedRequestNumByLoadBucket.toMutableList()

        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: ItAdType: loadData: requestNumOfDay: $requestNumOfDay")
        }
        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: ItAdType: loadData: numAdsWatched: $numAdsWatched")
        }
        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: ItAdType: loadData: requestNumByLoadBucket: $requestNumByLoadBucket")
        }
    }

    internal fun saveData()
    {
        PrefManager.ads_itAdType_RequestNumOfDay = requestNumOfDay
        PrefManager.ads_itAdType_NumAdsWatched = numAdsWatched

        var encodedRequestNumByLoadBucket = ""
        try
        {
            // Produces a JSON array such as "[0,3,1,0,0,0,0,0,0,0]" that loadData can decode back.
            encodedRequestNumByLoadBucket = Json.encodeToString(ListSerializer(Int.serializer()), requestNumByLoadBucket)
        }
        catch (e: Exception)
        {
            // Store an empty value when encoding fails
        }
        PrefManager.ads_itAdType_RequestNumOfLoadBucket = encodedRequestNumByLoadBucket

        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: ItAdType: saveData: requestNumOfDay: $requestNumOfDay")
        }
        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: ItAdType: saveData: numAdsWatched: $numAdsWatched")
        }
        if (Util.shouldLog())
        {
            platformLog("MireVikSDK: Kmp: ItAdType: saveData: requestNumByLoadBucket: $requestNumByLoadBucket")
        }
    }

    internal fun updateDailyInfo(newDay: Boolean)
    {
        CoroutineManager.scopeFeatures.launch()
        {
            loadData()
            if (newDay)
            {
                requestNumOfDay = 0
                // A fresh list of ten zeros replaces whatever length was loaded.
                requestNumByLoadBucket = MutableList(10) { 0 } // [0, 0, 0, 0, 0, 0, 0, 0, 0, 0]
                numAdsWatched = 0
            }
        }
    }


    // ========================================================================
    // Utility
    // ========================================================================
    internal fun incRequestNumByLoadBucket(loadBucket: Int)
    {
        // Negative or out-of-range indices are dropped silently. With ten buckets, loadBucket 4
        // raises element 4 by one, while loadBucket 10 changes nothing.
        if (loadBucket >= 0)
        {
            if (requestNumByLoadBucket.count() > loadBucket)
            {
                requestNumByLoadBucket[loadBucket] += 1
            }
        }
    }

    internal fun getRequestNumByLoadBucket(loadBucket: Int): Int
    {
        if (loadBucket >= 0)
        {
            if (requestNumByLoadBucket.count() > loadBucket)
            {
                return requestNumByLoadBucket[loadBucket]
            }
        }

        // Any index outside the list reads as zero requests.
        return 0
    }

    internal fun getTimeFromPreviousRequest(): Long
    {
        // A stamp of 0 or less means there has been no previous request yet. For example,
        // prevRequestTime 1000 with curTimestamp 4500 gives 3500.
        if (prevRequestTime > 0)
        {
            return CoroutineManager.platform.curTimestamp - prevRequestTime
        }

        return 0
    }

    internal fun getTimeBetweenPrevRequestAndCurRequest(): Long
    {
        if (prevRequestTime > 0)
        {
            // Unlike getTimeFromPreviousRequest, this measures to the stored requestTime, not to
            // the current clock.
            return requestTime - prevRequestTime
        }

        return 0
    }

    internal fun getTimeFromPreviousLoad(): Long
    {
        if (prevLoadTime > 0)
        {
            return CoroutineManager.platform.curTimestamp - prevLoadTime
        }

        return 0
    }

    internal fun getTimeBetweenPrevLoadAndCurLoad(): Long
    {
        if (prevLoadTime > 0)
        {
            return loadTime - prevLoadTime
        }

        return 0
    }

    internal fun getTimeFromView(): Long
    {
        if (viewTime > 0)
        {
            return CoroutineManager.platform.curTimestamp - viewTime
        }

        return 0
    }

    internal fun getIsLoadBucketChanged(): Boolean
    {
        // True whenever the two stored bucket indices differ. Both start at 0, so it is false
        // until one of them is assigned.
        return prevLoadBucket != loadBucket
    }
}
