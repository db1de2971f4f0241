/*
 * Serializable binding of four string fields, with a derived enabled flag.
 */
package com.mirevik.common.core.segment

import kotlinx.serialization.Serializable

@Serializable
data class Bind(
    val seg: String,
    val pri: String,
    val cfg: String,
    val on: String,
) {
    /**
     * Only the exact string "1" counts as enabled; "true" or " 1" read as disabled.
     */
    val enabled: Boolean
        get() = on == "1"
}
