/*
 * Keeps an in-memory queue of tracking records and converts it to and from a TrackData, where the
 * records are joined by "^" and stored alongside a counter. setTrackingData loads that state and
 * getTrackingData produces it. getFirstNTrackings and getAllTrackings build "^"-joined batches
 * from the front of the list, and cleanSyncedTrackings later drops that same front prefix and
 * resets the counter to what is left. A separate string collects records passed in before init,
 * without touching the list.
 */
package com.mirevik.common.supplemental.track

internal class Track {
    internal var trackingCounter: Int = 0
    internal var trackings: MutableList<String> = ArrayList()
    internal var beforeInitPendingTrackings = ""

    internal fun setTrackingData(data: TrackData?) {
        try {
            if (data != null) {
                trackingCounter = data.tc
                // Empty pieces are dropped, so "a^^b" gives [a, b] and an empty td gives an empty
                // list; a null data leaves the current state unchanged.
                trackings = ArrayList(data.td.split("^").filter { it.isNotEmpty() })
            }
        } catch (e: Exception) {
            // Ignore corrupt data
        }
    }

    internal fun getTrackingData(): TrackData {
        return try {
            TrackData(trackings.joinToString("^"), trackingCounter)
        } catch (e: Exception) {
            TrackData("", 0)
        }
    }

    internal fun getFirstNTrackings(n: Int): String {
        if (trackings.isEmpty()) return ""

        // n larger than the list is clamped; with [a, b, c], n = 2 gives "a^b" and n = 0 gives "".
        val actualN = minOf(n, trackings.size)
        val estimatedLength = actualN * 200 // Rough estimate of avg tracking length
        val sb = StringBuilder(estimatedLength)

        for (i in 0 until actualN) {
            sb.append(trackings[i])
            if (i < actualN - 1) sb.append("^")
        }

        return sb.toString()
    }

    internal fun getAllTrackings(): String {
        if (trackings.isEmpty()) return ""

        val estimatedLength = trackings.size * 20
        val sb = StringBuilder(estimatedLength)

        for (i in trackings.indices) {
            sb.append(trackings[i])
            if (i < trackings.size - 1) sb.append("^")
        }

        return sb.toString()
    }

    internal fun cleanSyncedTrackings(syncedTrackingsCount: Int) {
        // A count of 0 or below with a non-empty list removes nothing. With 5 records and a count
        // of 2, the last 3 are kept.
        if (syncedTrackingsCount > 0 && syncedTrackingsCount < trackings.size) {
            trackings = ArrayList(trackings.subList(syncedTrackingsCount, trackings.size))
        } else if (syncedTrackingsCount >= trackings.size) {
            trackings.clear()
        }

        // The counter always ends equal to the remaining record count, whatever value was loaded
        // into it.
        trackingCounter = trackings.size
    }

    /**
     * The parameter shadows the trackings field, so only the pending string changes. "^" is added
     * only between entries, never at the start.
     */
    internal fun addToPendingTrackingsBeforeInit(trackings: String) {
        if (beforeInitPendingTrackings.isNotEmpty()) {
            beforeInitPendingTrackings += "^"
        }
        beforeInitPendingTrackings += trackings
    }
}
