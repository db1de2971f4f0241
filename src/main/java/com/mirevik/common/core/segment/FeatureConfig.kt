package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

/**
 * @param v The version of the feature config file.
 * @param segs Segment definitions
 * @param configs Variant configurations
 * @param variants Variant bindings
 */
@Serializable
data class FeatureConfig(
    val v: String,  // config file version
    val segs: Map<String, SegmentDefinition> = emptyMap(),
    val configs: Map<String, Map<String, String>> = emptyMap(),
    val variants: Map<String, VariantBinding> = emptyMap()
)
