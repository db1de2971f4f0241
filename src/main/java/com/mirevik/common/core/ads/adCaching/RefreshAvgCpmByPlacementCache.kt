package com.mirevik.common.core.ads.adCaching

/**
 * Forces an immediate refresh of the per-placement average CPM cache.
 * Re-pulls the average-CPM-by-placement snapshot on the caller's coroutine.
 */
internal suspend fun refreshAvgCpmByPlacementCache() {
    // Unlike the periodic tick, this skips tracking and saving.
    AdCachingCore.avgCpmByPlacementCache.refreshNow()
}
