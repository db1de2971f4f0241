package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

/**
 * Per-feature snapshot of matched segments, with the day it was recorded on.
 * Data without a segs field decodes to an empty map.
 */
@Serializable
internal data class FeatureMatchedSet(
    val dau_day_id: Int,
    val segs: Map<String, SegmentState> = emptyMap()
)
