package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

/**
 * Serializable segment state.
 *
 * kotlinx.serialization uses these property names as stored keys, so renaming them changes the
 * serialized format.
 */
@Serializable
internal data class SegmentState(
    val seg_id: Int, // 1 = true, 0 = false
    val config_id: Int
) {
    /**
     * Only exactly 1 counts as matched; any other value is false.
     */
    val matched: Boolean get() = seg_id == 1
}
