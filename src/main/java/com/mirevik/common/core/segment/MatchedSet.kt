package com.mirevik.common.core.segment

/**
 * Copy-on-write update helpers for [MatchedSetRoot].
 */

internal fun MatchedSetRoot.updateSegment(
    featureName: String,
    segName: String,
    m: Int,
    v: Int,
    currentDauDay: Int
): MatchedSetRoot {
    val feature = features[featureName]
    // A feature seen for the first time is stamped with currentDauDay, and m and v become seg_id
    // and config_id.
    val newFeature = if (feature == null) {
        FeatureMatchedSet(
            dau_day_id = currentDauDay,
            segs = mapOf(segName to SegmentState(seg_id = m, config_id = v))
        )
    } else {
        // An existing feature keeps its day; only the segment entry is replaced
        val nextSegs = feature.segs + (segName to SegmentState(seg_id = m, config_id = v))
        feature.copy(segs = nextSegs)
    }
    // Builds a new root instead of mutating, so the receiver and its maps are left unchanged.
    return MatchedSetRoot(features = features + (featureName to newFeature))
}
