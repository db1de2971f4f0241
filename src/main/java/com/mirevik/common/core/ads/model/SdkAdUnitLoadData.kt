/*
 * Holds the outcome of one ad unit load as a mutable record that callers fill in field by field.
 */
package com.mirevik.common.core.ads.model

/**
 * Every property has a default, so a no-argument construction gives an unloaded record with zero
 * revenue.
 */
data class SdkAdUnitLoadData(
    var isLoaded: Boolean = false,
    var rev: Double = 0.0,
    var network: String = "",
    var cid: String = "",
    var errorCode: String = "",
    var errorMsg: String = "",
    var loadedRankInAdType: String = "",
    var loadedRankInAdPlacement: String = "",
    var willDestroyLogicTrigger: String = "",
    var itAdTypeAdUnits: List<SdkAdUnit> = listOf(),
    var rvAdTypeAdUnits: List<SdkAdUnit> = listOf()
)
