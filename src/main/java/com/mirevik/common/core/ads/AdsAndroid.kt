/*
 * Routes ad queries from shared code to the host app's AdsJava implementation, held in one
 * volatile field, so calls made before registration degrade to logged no-ops instead of crashing.
 * Every forwarder reads bridge once into a local and checks it for null. If it is null, the
 * forwarder logs and returns a neutral value (false, 0, 0.0, an empty list or null); otherwise it
 * delegates with the same arguments. The bridge must be assigned before these calls return real
 * data, and each call uses whichever instance was current when it read the field.
 */
package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.adCaching.AdCachingAdUnitSnapshot
import com.mirevik.common.supplemental.platformLog

/**
 * Process-wide holder for the registered [AdsJava] bridge.
 *
 * No-op fallback when [bridge] is null (bridge not yet registered
 * because `AdsBridge.setupBridge` hasn't run): each forwarder logs and
 * returns a return-type-appropriate empty/zero/false/null value.
 */
object AdsAndroid {
    @Volatile
    var bridge: AdsJava? = null

    /**
     * True only while a bridge is assigned; a caller can check this first to tell a real false or
     * zero answer apart from the fallback values below.
     */
    fun isRegistered(): Boolean = bridge != null

    fun destroyAd(adUnitName: String): Boolean {
        // Reading the field once into b keeps the null check and the delegated call on the same
        // instance, even if another thread clears bridge in between.
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "destroyAd: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            // Here false means there is no bridge, not that destruction failed; the return value
            // alone cannot tell the two apart.
            return false
        }
        return b.destroyAd(adUnitName)
    }

    fun getMaxLoadedCpmForItPlacement(): Double {
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "getMaxLoadedCpmForItPlacement: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            // With no bridge, a caller comparing this CPM against a threshold sees 0.0, the same
            // as having nothing loaded.
            return 0.0
        }
        return b.getMaxLoadedCpmForItPlacement()
    }

    fun isItAdTypeLoaded(adUnitName: String): Boolean {
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "isItAdTypeLoaded: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            return false
        }
        return b.isItAdTypeLoaded(adUnitName)
    }

    fun isRvAdTypeLoaded(adUnitName: String): Boolean {
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "isRvAdTypeLoaded: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            return false
        }
        return b.isRvAdTypeLoaded(adUnitName)
    }

    fun getNumAdsLoadedForItAdType(): Int {
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "getNumAdsLoadedForItAdType: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            return 0
        }
        return b.getNumAdsLoadedForItAdType()
    }

    fun getNumAdsLoadedForRvAdType(): Int {
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "getNumAdsLoadedForRvAdType: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            return 0
        }
        return b.getNumAdsLoadedForRvAdType()
    }

    fun getSortedAdUnitNamesForItAdPlacement(): List<String> {
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "getSortedAdUnitNamesForItAdPlacement: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            // An empty list rather than null, so callers can iterate the result without a null
            // check.
            return emptyList()
        }
        return b.getSortedAdUnitNamesForItAdPlacement()
    }

    fun getItAdTypeAdUnitNames(): List<String> {
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "getItAdTypeAdUnitNames: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            return emptyList()
        }
        return b.getItAdTypeAdUnitNames()
    }

    fun getRvAdTypeAdUnitNames(): List<String> {
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "getRvAdTypeAdUnitNames: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            return emptyList()
        }
        return b.getRvAdTypeAdUnitNames()
    }

    fun getAdUnitInfo(adUnitName: String): AdCachingAdUnitSnapshot? {
        val b = bridge ?: run {
            platformLog(
                "MireVikSDK: Kmp: AdsAndroid: " +
                    "getAdUnitInfo: bridge null — silent no-op forwarder; " +
                    "AdsBridge.setupBridge not called before Main.initialiseKMP?"
            )
            // The bridge may also return null for a unit it does not know, so a missing bridge and
            // an unknown unit look the same to the caller.
            return null
        }
        return b.getAdUnitInfo(adUnitName)
    }
}
