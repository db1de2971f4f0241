/*
 * Holds one serializable variant entry with an Int and three nullable string lists.
 */
package com.mirevik.common.core.ads.adsAbInfra

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input missing any key.
 */
@Serializable
internal data class AdsAbVariantEntry(
    // -1 == absent.
    val b: Int = -1,
    val d: List<String>? = null,
    val bd: List<String>? = null,
    val adc: List<String>? = null,
)
