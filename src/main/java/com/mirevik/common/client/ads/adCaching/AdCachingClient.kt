/*
 * Exposes the ad-caching core to callers as plain functions. The floor-and-time query runs
 * AdCachingCore's lookup inside Bridge.launch and hands the result to the caller's callback. It
 * copies the result field by field into the public AdCachingFloorAndTime and also gives Bridge a
 * fallback value of the same type. Every other member reads an AdCachingCore property, or forwards
 * an increment, check or save to it, synchronously.
 */
package com.mirevik.common.client.ads.adCaching

import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.supplemental.coroutines.Bridge

object AdCachingClient {
    fun getFloorAndTimeToRequestForAdType(
        adType: String,
        retryAttempt: Int,
        actionCall: String,
        callback: (AdCachingFloorAndTime) -> Unit,
    ) {
        // The fallback echoes the caller's retryAttempt, sets the floor to -1.0 and zeroes the
        // time and both multipliers, with floorSent false.
        Bridge.launch(
            body = {
                val floorAndTime = AdCachingCore.getFloorAndTimeToRequestForAdType(adType, retryAttempt, actionCall)
                AdCachingFloorAndTime(
                    floor = floorAndTime.floor,
                    timeSec = floorAndTime.timeSec,
                    retryAttempt = floorAndTime.retryAttempt,
                    floorMult1 = floorAndTime.floorMult1,
                    floorMult2 = floorAndTime.floorMult2,
                    floorSent = floorAndTime.floorSent,
                )
            },
            callback = callback,
            fallback = {
                AdCachingFloorAndTime(
                    floor = -1.0,
                    timeSec = 0,
                    retryAttempt = retryAttempt,
                    floorMult1 = 0.0,
                    floorMult2 = 0.0,
                    floorSent = false,
                )
            },
        )
    }

    /**
     * These getters read AdCachingCore on every call, so they return its current values rather
     * than a cached copy.
     */
    fun getAdCachingRvAdTypeMultiplierForItPlacement(): Double = AdCachingCore.adCachingRvAdTypeMultiplierForItPlacement

    fun getAdCachingIsItAdTypeOnForItPlacement(): Boolean = AdCachingCore.adCachingIsItAdTypeOnForItPlacement

    fun getAdCachingIsRvAdTypeOnForItPlacement(): Boolean = AdCachingCore.adCachingIsRvAdTypeOnForItPlacement

    fun incItAdTypeDestroys() {
        AdCachingCore.incItAdTypeDestroys()
    }

    fun incRvAdTypeDestroys() {
        AdCachingCore.incRvAdTypeDestroys()
    }

    fun incNumRvAdPlacementImpsInSession() {
        AdCachingCore.incNumRvAdPlacementImpsInSession()
    }

    fun getMaxAdUnitCountForItAdType(): Int = AdCachingCore.maxAdUnitCountForItAdType

    fun getAdCachingIsItAndRvAdTypeOnForItPlacement(): Boolean = AdCachingCore.adCachingIsItAndRvAdTypeOnForItPlacement

    /**
     * Only this destroy check takes an ad type; the post-close check takes no arguments.
     */
    fun shouldTriggerDestroyLogicPostAdLoad(adType: String): Boolean = AdCachingCore.shouldTriggerDestroyLogicPostAdLoad(adType)

    fun shouldTriggerDestroyLogicPostAdClose(): Boolean = AdCachingCore.shouldTriggerDestroyLogicPostAdClose()

    fun getItAdPlacementLoadBucket(): Int = AdCachingCore.itAdPlacementLoadBucket

    fun saveData() {
        AdCachingCore.saveData()
    }
}
