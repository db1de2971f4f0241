package com.mirevik.common.core.ads.adCaching

/**
 * Forces an immediate refresh of the per-placement average CPM cache.
 */
internal suspend fun refreshAvgCpmByPlacementCache() {
    AdCachingCore.avgCpmByPlacementCache.refreshNow()
}
