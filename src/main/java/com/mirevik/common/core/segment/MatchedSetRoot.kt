package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

/** Matched segments per feature name. */
@Serializable
internal data class MatchedSetRoot(
    val features: Map<String, FeatureMatchedSet> = emptyMap()
)
