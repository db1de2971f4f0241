package com.mirevik.common.supplemental.coroutines

import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Volatile snapshot cache.
 *
 * Writes publish a fully-built [Map] via an `@Volatile` field. Reads
 * return the current snapshot and never observe a torn write.
 *
 * The trailing-lambda [refresh] is invoked by [refreshNow]; concurrent
 * refreshes within one instance are serialised by [refreshMutex].
 *
 * Refresh failures are logged via [platformLog] and otherwise
 * suppressed; the previous snapshot stays in place.
 */
public class SnapshotCache<K : Any, V>(
    private val name: String,
    private val refresh: suspend () -> Map<K, V>,
) {

    @Volatile
    private var snapshot: Map<K, V> = emptyMap()
    private val refreshMutex = Mutex()

    /**
     * Each read loads the field once, so a get followed by all may see different snapshots.
     */
    public fun get(key: K): V? = snapshot[key]

    public fun all(): Map<K, V> = snapshot

    public fun isEmpty(): Boolean = snapshot.isEmpty()

    /**
     * Re-pulls the source of truth and replaces the snapshot atomically.
     * Serialised against itself via [refreshMutex].
     */
    public suspend fun refreshNow() {
        refreshMutex.withLock {
            try {
                // The field is assigned only after refresh returns. A throw leaves the old map in
                // place.
                snapshot = refresh()
            } catch (t: Throwable) {
                platformLog(
                    "MireVikSDK: Kmp: SnapshotCache[$name]: refresh failed: $t",
                )
            }
        }
    }
}
