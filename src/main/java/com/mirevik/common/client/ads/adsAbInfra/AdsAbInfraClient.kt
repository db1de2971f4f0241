/*
 * Thin facade for ad test setup: each call is passed unchanged to AdsAbInfraCore.
 */
package com.mirevik.common.client.ads.adsAbInfra

import com.mirevik.common.core.ads.adsAbInfra.AdsAbInfraCore

object AdsAbInfraClient {

    fun initialise(callback: () -> Unit) {
        AdsAbInfraCore.initialise(callback)
    }

    fun getAdUnitIds(
        networkKey: String,
        adType: String,
        configType: String
    ): Map<String, String>? {
        // A null result from the core is returned as is.
        return AdsAbInfraCore.getAdUnitIds(networkKey, adType, configType)
    }
}
