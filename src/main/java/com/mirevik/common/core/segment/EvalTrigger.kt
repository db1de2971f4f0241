package com.mirevik.common.core.segment

/**
 * Criteria for when a user falls into a dynamic segment
 * We can evaluate segments at different times to know if an user belongs to certain segments
 */
sealed class EvalTrigger {
    data object ColdOpen : EvalTrigger()  // app launch
    data object NewSession : EvalTrigger()  // new session
    data object DayChange : EvalTrigger()  // crossed midnight
    data object SegmentConfigChanged : EvalTrigger()  // segment config changed
    /**
     * Signal and GameEvent are data classes, so two triggers of the same type and name compare
     * equal.
     */
    data class Signal(val name: String) : EvalTrigger()  // after signal changed
    data class GameEvent(val name: String) : EvalTrigger()  // after a game event occurred

}
