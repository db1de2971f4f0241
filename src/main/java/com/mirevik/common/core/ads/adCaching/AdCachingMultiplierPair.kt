/*
 * Serializable pair of two Double multipliers, both defaulting to zero.
 */
package com.mirevik.common.core.ads.adCaching

import kotlinx.serialization.Serializable

@Serializable
data class AdCachingMultiplierPair(
    val mult1: Double = 0.0,
    val mult2: Double = 0.0,
)
