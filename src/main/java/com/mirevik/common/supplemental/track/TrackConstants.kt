/*
 * Compile-time string constants naming tracking kinds; as const vals their values are inlined into
 * Kotlin callers, so changing one needs those callers rebuilt. All values are distinct lowercase
 * snake_case strings, and none contains "^", the separator Track uses between records.
 */
package com.mirevik.common.supplemental.track

object TrackConstants {
    const val TRACK_FEATURE = "feature"
    const val TRACK_FEATURE_ON = "feature_on"
    const val TRACK_FEATURE_OFF = "feature_off"
    const val TRACK_EXPERIMENT = "experiment"
    const val TRACK_SESSION = "session"
    const val TRACK_SESSION_START = "session_start"
    const val TRACK_ID = "id_tracking"
    const val TRACK_MAIN_CONTENT = "main_content"
    const val TRACK_MAIN_CONTENT_ASSETS = "main_content_assets"
    const val TRACK_MAIN_CONTENT_REFRESHED = "main_content_refreshed"
    const val TRACK_ADMON = "admon"
    const val TRACK_ADMON_ILRD = "admon_ilrd"
    const val TRACK_LEVEL_START = "level_start"
    const val TRACK_LEVEL_COMPLETE = "level_complete"
    const val TRACK_PURCHASE_VERIFICATION = "purchase_verification"
    const val TRACK_LEADERBOARD = "leaderboard"
    /**
     * These leaderboard values use the short "lb_" prefix, as do the started, ended and refresh
     * ones further down, so a text search for "leaderboard" finds none of them.
     */
    const val TRACK_LEADERBOARD_REWARD_GRANTED = "lb_reward_granted"
    const val TRACK_LEADERBOARD_EXPIRED = "lb_expired"
    const val TRACK_AD_FUNNEL = "ad_funnel"
    const val TRACK_AD_CACHING = "ad_caching"
    const val TRACK_AD_CACHING_STATUS = "ad_caching_status"
    const val TRACK_LEADERBOARD_STARTED = "lb_started"
    const val TRACK_LEADERBOARD_ENDED = "lb_ended"
    const val TRACK_OUT_OF_CONTENT = "out_of_content"
    const val TRACK_NO_OUT_OF_CONTENT = "no_out_of_content"
    const val TRACK_DOWNLOAD_SUCCESS = "download_success"
    const val TRACK_DOWNLOAD_REQUEST = "download_request"
    const val TRACK_DOWNLOAD_FAIL = "download_fail"
    const val TRACK_ADMON_FORCE_CLOSE = "admon_force_close"
    /**
     * The value drops the "admon_" prefix that the constant name carries.
     */
    const val TRACK_ADMON_FORCE_CLOSE_AD_DONE = "force_close_ad_done"
    const val TRACK_LEVEL_NOT_PRESENT_IN_APP = "level_not_present_in_app"

    const val TRACK_ADJUST_ATTRIBUTION = "adjust_attribution"

    const val TRACK_SHARED = "shared"
    const val TRACK_AD_VIEW = "ad_view"
    const val TRACK_AD_VIEW_FAIL = "ad_view_fail"
    const val TRACK_AD_REQUEST = "ad_request"
    const val TRACK_AD_CLOSE = "ad_close"
    const val TRACK_AD_CLICK = "ad_click"
    const val TRACK_AD_ILRD = "ad_ilrd"

    const val TRACK_LEADERBOARD_REFRESH = "lb_refresh"

    const val TRACK_INIT_LOADER_FAIL = "init_loader_fail"

    /**
     * These three values carry no puzzle_master prefix; TRACK_PUZZLE_MASTER below holds that
     * string on its own.
     */
    const val TRACK_PUZZLE_MASTER_REWARD_GRANT = "reward_grant"
    const val TRACK_PUZZLE_MASTER_GOAL_COMPLETE = "goal_complete"
    const val TRACK_PUZZLE_MASTER_GOALS_SET = "goals_set"

    const val TRACK_AD_LOAD = "ad_load"
    const val TRACK_AD_VIEW_REQUEST = "ad_view_request"
    const val TRACK_GAME_VIEW_REQUEST = "game_view_request"

    const val TRACK_CATALOG_ITEM = "catalog_item"

    const val TRACK_SEGMENTS_PARENT = "segments"
    /**
     * The values are only "segment_eval" and "timeout", with no "segments" part in either.
     */
    const val TRACK_SEGMENT_EVAL_S1 = "segment_eval"
    const val TRACK_SEGMENT_EVAL_TIMEOUT_S2 = "timeout"

    /**
     * These generic outcome words are also the endings of the download_success, download_request
     * and download_fail values above.
     */
    const val TRACK_SUCCESS = "success"
    const val TRACK_REQUEST = "request"
    const val TRACK_FAIL = "fail"

    const val TRACK_PUZZLE_MASTER = "puzzle_master"
}
