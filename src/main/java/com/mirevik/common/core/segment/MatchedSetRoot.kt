package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names as stored keys, so renaming them changes the
 * serialized format.
 */
@Serializable
internal data class SegmentState(
    val seg_id: Int,
    val config_id: Int
)

/**
 * Per-feature snapshot of matched segments, with the day it was recorded on.
 */
@Serializable
internal data class FeatureMatchedSet(
    val dau_day_id: Int,
    val segs: Map<String, SegmentState> = emptyMap()
)

/** Matched segments per feature name. */
@Serializable
internal data class MatchedSetRoot(
    val features: Map<String, FeatureMatchedSet> = emptyMap()
)
