package com.mirevik.common.core.segment

/**
 * Internal constants for segment evaluation triggers.
 */

internal object SegmentConstants {
    /**
     * Each trigger string must stay distinct, or two triggers become indistinguishable.
     */
    const val EV_DAILY = "daily"
    const val EV_COLD_START = "cold_start"
    const val EV_NEW_SESSION = "new_session"
}
