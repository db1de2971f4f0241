/*
 * Records the creative ID reported for an ad unit, overwriting any earlier one, and logs it when
 * logging is enabled.
 */
package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.model.SdkAdUnit
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog

/**
 * Coroutine body of `Ads.onCreativeIdReceived`: stores [creativeId] on [adUnit].
 */
internal suspend fun adsOnCreativeIdReceived(adUnit: SdkAdUnit, creativeId: String) {
    // Any exception from the assignment or the logging is caught and only logged, so it does not
    // fail the calling coroutine.
    try {
        adUnit.creativeId = creativeId
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: Ads: onCreativeIdReceived: " + adUnit.creativeId)
        }
    } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: Ads: onCreativeIdReceived: Exception: " + e)
        }
    }
}
