/*
 * Holds mutable state for one ad unit request: the retry count, the CPM ceiling and floor with
 * their multipliers, a bucket index, and counts of ads loaded so far.
 */
package com.mirevik.common.core.ads.model

data class SdkAdUnitRequestData(
    var retryCount: Int = 0,
    var ceilCpm: Double = 0.0,
    var floorCpm: Double = 0.0,
    var floorSent: Boolean = false,
    var floorMult1: Double = 0.0,
    var floorMult2: Double = 0.0,

    var loadBucket: Int = -1,

    var numItAdsLoaded: Int = 0,
    var numRvAdsLoaded: Int = 0,

    var itAdTypeAdUnits: List<SdkAdUnit> = listOf(),
    var rvAdTypeAdUnits: List<SdkAdUnit> = listOf()
)
