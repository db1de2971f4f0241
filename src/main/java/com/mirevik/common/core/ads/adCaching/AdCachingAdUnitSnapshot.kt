/*
 * Holds one ad unit's cached state as a serializable value: load status, CPM, mediation details
 * and load time.
 */
package com.mirevik.common.core.ads.adCaching

import kotlinx.serialization.Serializable

/**
 * Because adLoadTime defaults to 0, input without that field still decodes.
 */
@Serializable
data class AdCachingAdUnitSnapshot(
    val adUnitName: String,
    val adUnitId: String,
    val isLoaded: Boolean,
    val cpm: Double,
    val mediationAdType: String,
    val mediationAbbrNetworkName: String,
    val adLoadTime: Long = 0L
)
