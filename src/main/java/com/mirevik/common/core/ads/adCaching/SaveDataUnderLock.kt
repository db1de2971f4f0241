package com.mirevik.common.core.ads.adCaching

import kotlinx.coroutines.sync.withLock

/**
 * Persists all caching data via [AdCachingCore.persistAll] while holding
 * [AdCachingCore.saveMutex].
 */
internal suspend fun saveDataUnderLock() {
    // Shares the tracking fire's mutex, so it never persists mid-reset.
    AdCachingCore.saveMutex.withLock {
        AdCachingCore.persistAll()
    }
}
