/*
 * Describes a serializable config root whose features map defaults to empty when the input omits
 * it.
 */
package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

@Serializable
data class SegmentConfigRoot(
    val sv: String,
    val v: String,
    val features: Map<String, FeatureConfig> = emptyMap(),
)
