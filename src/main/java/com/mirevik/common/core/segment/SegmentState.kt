package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

/**
 * Serializable segment state.
 */
@Serializable
data class SegmentState(
    val m: Int, // 1 = true, 0 = false
    val v: Int,
) {
    /**
     * Only exactly 1 counts as matched; any other value is false.
     */
    val matched: Boolean get() = m == 1
}
