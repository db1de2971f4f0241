/*
 * Mutable holder pairing a trigger string with two SdkAdUnit lists.
 */
package com.mirevik.common.core.ads.model

/**
 * Every field defaults to empty, so a no-argument instance is valid.
 */
data class SdkAdUnitViewData(var willDestroyLogicTrigger: String = "",
                             var itAdPlacementAdUnits: List<SdkAdUnit> = listOf(),
                             var rvAdPlacementAdUnits: List<SdkAdUnit> = listOf(),)
