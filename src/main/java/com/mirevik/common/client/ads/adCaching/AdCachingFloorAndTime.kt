/*
 * Carries the ad floor, wait time, retry count and multipliers to AdCachingClient callbacks.
 */
package com.mirevik.common.client.ads.adCaching

data class AdCachingFloorAndTime(
    val floor: Double,
    val timeSec: Int,
    val retryAttempt: Int,
    val floorMult1: Double,
    val floorMult2: Double,
    val floorSent: Boolean,
)
