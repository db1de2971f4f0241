package com.mirevik.common.core.growth.fbaem

// Config data for the FbAem event
internal data class FbAemEventConfig(
    val name: String,
    val switch: Int,
    val maxSecToFire: Long,
    val puzzleType: String,
    val numPuzzles: Int,
    val minRevenue: Double,
    val flag: Int
)
