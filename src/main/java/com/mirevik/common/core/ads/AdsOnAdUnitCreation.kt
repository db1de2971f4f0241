package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.core.ads.model.SdkAdUnit

/**
 * Stores the creation data on the ad unit and informs the caching core about it.
 */
internal fun SdkAdUnit.adsOnAdUnitCreation(name: String, id: String, type: String) {
    // Creation data is stored before the caching core hears about the new unit.
    setDataOnAdUnitCreation(name, id, type)
    // Inform cache core about current ad unit creation
    AdCachingCore.onAdUnitCreation(name, type)
}
