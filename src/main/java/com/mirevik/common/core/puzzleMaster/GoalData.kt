/*
 * Holds one goal's target, reward text, reveal value and mutable claim status.
 */
package com.mirevik.common.core.puzzleMaster

data class GoalData(
    val target: Int,
    val reward: String,
    val uiReveal: Int,
    var claimStatus: Int,
)
