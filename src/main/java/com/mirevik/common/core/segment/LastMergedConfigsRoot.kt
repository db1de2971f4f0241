package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

/**
 * Per-group record of the configs that were last merged, keyed by config name.
 */
@Serializable
internal data class LastMergedConfigsRoot(
    val sv: String,
    val v: String,
    val configs: Map<String, Map<String, String>> = emptyMap()
)
