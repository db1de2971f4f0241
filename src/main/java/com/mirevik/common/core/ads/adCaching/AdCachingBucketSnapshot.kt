package com.mirevik.common.core.ads.adCaching

import kotlinx.serialization.Serializable

// Snapshot of the ad caching metrics collected for a bucket
@Serializable
data class AdCachingBucketSnapshot(
    // IT Ad Type metrics
    val numItAdTypeRequests: Int = 0,
    val numItAdTypeLoads: Int = 0,
    val numItAdTypeViews: Int = 0,
    val numItAdTypeViewsForCurLoadBucket: Int = 0,
    val numItAdTypeDestroys: Int = 0,

    // Multipliers applied for the IT Ad Type
    val itAdTypeStartMultipliers: String = "",
    val itAdTypeFinalMultipliers: String = "",
    val itAdTypeNumMultipliersIncrease: Int = 0,
    val itAdTypeNumMultipliersDecrease: Int = 0,

    // Sums and counts of the cpms for the IT Ad Type metrics
    val itAdTypeRequestCpmsSum: Double = 0.0,
    val itAdTypeRequestCpmsCount: Int = 0,
    val itAdTypeLoadCpmsSum: Double = 0.0,
    val itAdTypeLoadCpmsCount: Int = 0,
    val itAdTypeViewCpmsSum: Double = 0.0,
    val itAdTypeViewCpmsCount: Int = 0,
    val itAdTypeViewCpmsForCurLoadBucketSum: Double = 0.0,
    val itAdTypeViewCpmsForCurLoadBucketCount: Int = 0,
    val itAdTypeDestroyCpmsSum: Double = 0.0,
    val itAdTypeDestroyCpmsCount: Int = 0,

    // RV Ad Type metrics
    val numRvAdTypeRequests: Int = 0,
    val numRvAdTypeLoads: Int = 0,
    val numRvAdTypeViews: Int = 0,
    val numRvAdTypeViewsForCurLoadBucket: Int = 0,
    val numRvAdTypeDestroys: Int = 0,

    // Sums and counts of the cpms for the RV Ad Type metrics
    val rvAdTypeRequestCpmsSum: Double = 0.0,
    val rvAdTypeRequestCpmsCount: Int = 0,
    val rvAdTypeLoadCpmsSum: Double = 0.0,
    val rvAdTypeLoadCpmsCount: Int = 0,
    val rvAdTypeViewCpmsSum: Double = 0.0,
    val rvAdTypeViewCpmsCount: Int = 0,
    val rvAdTypeViewCpmsForCurLoadBucketSum: Double = 0.0,
    val rvAdTypeViewCpmsForCurLoadBucketCount: Int = 0,
    val rvAdTypeDestroyCpmsSum: Double = 0.0,
    val rvAdTypeDestroyCpmsCount: Int = 0,

    // Number of loads whose cpm was below the floor
    val numLoadedCpmLessThanFloor: Int = 0
)
