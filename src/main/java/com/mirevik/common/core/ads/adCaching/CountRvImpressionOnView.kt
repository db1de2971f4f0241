/*
 * Increments the session rewarded-placement counter read by checkEligibility's session gate and
 * logs rather than throws on failure.
 */
package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.supplemental.platformLog

internal fun countRvImpressionOnView() {
    try {
        AdCachingCore.incNumRvAdPlacementImpsInSession()
    } catch (e: Exception) {
        platformLog("MireVikSDK: Kmp: AdCachingCore: onAdView: rv-imp inc exception: $e")
    }
}
