/*
 * Exposes the AdsAndroid forwarders as top-level functions. Each passes its arguments straight
 * through and returns AdsAndroid's result unchanged, including the logged fallback values used
 * when no bridge is registered.
 */
package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.adCaching.AdCachingAdUnitSnapshot

// Android: bridge-object forwarders. Each delegates to [AdsAndroid],
// a process-wide singleton that holds the registered [AdsJava] instance.

fun isAdsBridgeRegistered(): Boolean {
    // Check this before the calls below when a false, 0, empty-list or null result must be told
    // apart from a missing bridge.
    return AdsAndroid.isRegistered()
}

fun adsBridgeDestroyAd(adUnitName: String): Boolean {
    // There is no extra logging or checking here; the null-bridge message comes from AdsAndroid.
    return AdsAndroid.destroyAd(adUnitName)
}

fun adsBridgeGetMaxLoadedCpmForItPlacement(): Double {
    return AdsAndroid.getMaxLoadedCpmForItPlacement()
}

fun adsBridgeIsItAdTypeLoaded(adUnitName: String): Boolean {
    return AdsAndroid.isItAdTypeLoaded(adUnitName)
}

fun adsBridgeIsRvAdTypeLoaded(adUnitName: String): Boolean {
    return AdsAndroid.isRvAdTypeLoaded(adUnitName)
}

fun adsBridgeGetNumAdsLoadedForItAdType(): Int {
    return AdsAndroid.getNumAdsLoadedForItAdType()
}

fun adsBridgeGetNumAdsLoadedForRvAdType(): Int {
    return AdsAndroid.getNumAdsLoadedForRvAdType()
}

fun adsBridgeGetSortedAdUnitNamesForItAdPlacement(): List<String> {
    return AdsAndroid.getSortedAdUnitNamesForItAdPlacement()
}

fun adsBridgeGetItAdTypeAdUnitNames(): List<String> {
    return AdsAndroid.getItAdTypeAdUnitNames()
}

fun adsBridgeGetRvAdTypeAdUnitNames(): List<String> {
    return AdsAndroid.getRvAdTypeAdUnitNames()
}

fun adsBridgeGetAdUnitInfo(adUnitName: String): AdCachingAdUnitSnapshot? {
    return AdsAndroid.getAdUnitInfo(adUnitName)
}
