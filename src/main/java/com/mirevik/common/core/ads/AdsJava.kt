package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.adCaching.AdCachingAdUnitSnapshot

/**
 * Platform-side abstract base class implemented by the host app and
 * registered in [AdsAndroid.bridge]; [AdsAndroid] forwards its calls here.
 */
abstract class AdsJava {
    /**
     * AdsAndroid does not switch threads, so these methods run on whichever thread calls the
     * forwarder.
     */
    abstract fun getNumAdsLoadedForItAdType(): Int
    abstract fun getNumAdsLoadedForRvAdType(): Int
    abstract fun destroyAd(adUnitName: String): Boolean
    abstract fun isItAdTypeLoaded(adUnitName: String): Boolean
    abstract fun isRvAdTypeLoaded(adUnitName: String): Boolean
    abstract fun getMaxLoadedCpmForItPlacement(): Double
    abstract fun getSortedAdUnitNamesForItAdPlacement(): List<String>
    /**
     * A null result is passed through AdsAndroid to callers unchanged.
     */
    abstract fun getAdUnitInfo(adUnitName: String): AdCachingAdUnitSnapshot?
    abstract fun getItAdTypeAdUnitNames(): List<String>
    abstract fun getRvAdTypeAdUnitNames(): List<String>
}
