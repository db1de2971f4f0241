/*
 * Holds a mutable on/off flag and a multiplier, defaulting to off and 1.0.
 */
package com.mirevik.common.core.ads.model

data class PlacementData(
    var onStatus: Boolean = false,
    var multiplier: Double = 1.0
)
