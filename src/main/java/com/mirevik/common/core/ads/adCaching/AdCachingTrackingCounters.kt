package com.mirevik.common.core.ads.adCaching

import kotlinx.serialization.Serializable

/**
 * Tracking Counters Data Class: counters for ad caching metrics.
 */
@Serializable
data class AdCachingTrackingCounters(
    // ------ Placement-Based Metrics ------
    val itAdPlacementViewRequests: Int = 0,
    val rvAdPlacementViewRequests: Int = 0,


    // ------ IT Ad Type Metrics ------
    val itAdTypeViewsInItAdPlacement: Int = 0,
    val itAdTypeViewsInRvAdPlacement: Int = 0,
    val itAdTypeRequests: Int = 0,
    val itAdTypeLoads: Int = 0,
    val itAdTypeLoadFails: Int = 0,
    val itAdTypeViewsTotal: Int = 0,
    val itAdTypeDestroys: Int = 0,

    // ------ RV Ad Type Metrics ------
    val rvAdTypeViewsInItAdPlacement: Int = 0,
    val rvAdTypeViewsInRvAdPlacement: Int = 0,
    val rvAdTypeRequests: Int = 0,
    val rvAdTypeLoads: Int = 0,
    val rvAdTypeLoadFails: Int = 0,
    val rvAdTypeViewsTotal: Int = 0,
    val rvAdTypeDestroys: Int = 0,

    val numHardLaunchesDone: Int = 0,

    // bucket -> number of multiplier changes in that bucket
    val numMultipliersChangedPerBucket: Map<Int, Int> = mapOf(),
)
