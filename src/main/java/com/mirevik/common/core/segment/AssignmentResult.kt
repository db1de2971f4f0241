/*
 * Carries a variant number with optional segment, override and merged config maps.
 */
package com.mirevik.common.core.segment

data class AssignmentResult(
    val variant: Int,
    val assignedSeg: String?,
    val cfgOverride: Map<String, String>?,
    val mergedConfig: Map<String, String>?,
)
