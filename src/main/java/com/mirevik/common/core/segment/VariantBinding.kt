/*
 * Holds a serializable list of Bind entries, empty when absent from input.
 */
package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

@Serializable
data class VariantBinding(
    val binds: List<Bind> = listOf()
)
