/*
 * Holds one event's settings: three token names, switch, firing window in seconds, puzzle type,
 * puzzle count, revenue threshold and flag.
 */
package com.mirevik.common.core.growth.events.runtimeBased

internal data class RuntimeBasedEventConfig(
    val facebookTokenName: String,
    val firebaseTokenName: String,
    val adjustTokenName: String,
    val switch: Int,
    val maxSecToFire: Long,
    val puzzleType: String,
    val numPuzzles: Int,
    val minRevenue: Double,
    val flag: Int
)
