package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

/**
 * Data without a segs field decodes to an empty map.
 */
@Serializable
data class FeatureMatchedSet(
    val dau_day: Int,
    val segs: Map<String, SegmentState> = emptyMap(),
)
