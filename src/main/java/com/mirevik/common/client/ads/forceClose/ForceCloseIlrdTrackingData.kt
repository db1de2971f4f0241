/*
 * Holds force-close tracking values, which default to false and a time of -1.
 */
package com.mirevik.common.client.ads.forceClose

data class ForceCloseIlrdTrackingData(
    val canForceClose: Boolean = false,
    val forceCloseTime: Int = -1
)
