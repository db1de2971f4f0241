/*
 * Mutable holder of a multiplier, a placement name and two SdkAdUnit lists.
 */
package com.mirevik.common.core.ads.model

/**
 * showMultiplier defaults to 1.0 and every other field defaults to empty.
 */
data class SdkAdUnitViewRequestData(var showMultiplier: Double = 1.0,
                                    var placement: String = "",
                                    var itAdPlacementAdUnits: List<SdkAdUnit> = listOf(),
                                    var rvAdPlacementAdUnits: List<SdkAdUnit> = listOf(),)
