package com.mirevik.common.core.ads.adCaching

/**
 * Re-pulls the average-CPM-by-placement snapshot on the caller's coroutine.
 */
internal suspend fun refreshAvgCpmByPlacementCache() {
    // Unlike the periodic tick, this skips tracking and saving.
    AdCachingCore.avgCpmByPlacementCache.refreshNow()
}
