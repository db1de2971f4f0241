package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import kotlinx.coroutines.sync.withLock

/**
 * Periodic tick body. When tracking is enabled and at least 3600 have passed since
 * the last fire, builds and fires the delta-counter tracking call under
 * [AdCachingCore.saveMutex], resets the per-fire accumulators and persists. Then
 * runs the unused-ad scan, saves data and refreshes the snapshot cache.
 */
internal suspend fun runPeriodicUpdates(curTimestamp: Long) {
    try {
        // lastTrackingAt moves only on a fire, so skipped ticks let the gap keep growing.
        if (AdCachingRuntime.shouldFireTracking() && (curTimestamp - AdCachingCore.lastTrackingAt) >= (3600L)) {
            AdCachingCore.saveMutex.withLock {
                val shared: TrackerShared = AdCachingCore.buildTrackerSharedForEmit()
                TrackController.updateInPendingTracking(shared.getString())
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: AdCachingCore: performPeriodicUpdates: tracking fired: " + shared.getString())
                }
                // Payload is built before the reset, so the string sent holds this window's
                // deltas; bucket keys stay, values zeroed.
                AdCachingCore.curTrackingCounters = AdCachingTrackingCounters(
                    numMultipliersChangedPerBucket = AdCachingCore.curTrackingCounters.numMultipliersChangedPerBucket.mapValues { 0 },
                )
                AdCachingCore.resetLoadBucketDataForItAdPlacement()
                // Set under the lock with the reset, so persistAll saves both together.
                AdCachingCore.lastTrackingAt = curTimestamp
                AdCachingCore.persistAll()
            }
        }
    } catch (e: Exception) {
        // Caught so the scan and save still run; failing before the stamp means the next tick
        // retries.
        platformLog("MireVikSDK: Kmp: AdCachingCore: performPeriodicUpdates: tracking emit exception: " + e)
    }
    if (AdCachingCore.featureOn) {
        AdCachingCore.checkAndDestroyUnusedAds(curTimestamp)
    }
    AdCachingCore.saveData()
    // Keep the per-placement snapshot cache fresh between explicit refresh calls.
    AdCachingCore.avgCpmByPlacementCache.refreshNow()
}
