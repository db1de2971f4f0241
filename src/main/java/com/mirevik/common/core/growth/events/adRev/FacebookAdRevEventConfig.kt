/*
 * Holds a switch, a firing time limit, banner, interstitial and rewarded-video counts, and an iap
 * value.
 */
package com.mirevik.common.core.growth.events.adRev

internal data class FacebookAdRevEventConfig(
    val switch: Int,
    val maxSecToFire: Long,
    val numBanners: Int,
    val numITs: Int,
    val numRVs: Int,
    val iap: Int,
)
