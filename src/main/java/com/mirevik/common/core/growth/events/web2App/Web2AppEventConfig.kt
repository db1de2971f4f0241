/*
 * Immutable value grouping one web-to-app event's token name, switch, firing window in seconds,
 * puzzle requirements, revenue threshold and flag.
 */
package com.mirevik.common.core.growth.events.web2App

internal data class Web2AppEventConfig(
    val tokenName: String,
    val switch: Int,
    val maxSecToFire: Long,
    val puzzleType: String,
    val numPuzzles: Int,
    val minRevenue: Double,
    val flag: Int
)
