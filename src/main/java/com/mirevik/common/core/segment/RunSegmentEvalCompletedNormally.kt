package com.mirevik.common.core.segment

/**
 * Runs the eval body and reports true once it completes without throwing.
 */
internal suspend fun runSegmentEvalCompletedNormally(trigger: EvalTrigger): Boolean {
    SegmentManager.runSegmentEvalBody(trigger)
    // Reached only when the body returns; exceptions propagate, so false is never returned.
    return true
}
