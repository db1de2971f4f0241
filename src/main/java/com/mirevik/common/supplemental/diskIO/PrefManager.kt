/*
 * Persists Int, Long, String and Boolean values as properties over one Settings store named
 * cgsdk_misc, supplied by CoroutineManager.platform. Each getter reads a key spelled the same as
 * its property and returns a fixed default when that key is absent. Each setter writes the value
 * to that key at once. The properties share only the store, so no call order is needed. An update
 * such as x += 1 is a separate get and put, not a single step.
 */
package com.mirevik.common.supplemental.diskIO

import com.mirevik.common.supplemental.CoroutineManager
import com.russhwolf.settings.Settings

// All client data is stored in the platform settings.
object PrefManager {
    /**
     * Created once, the first time PrefManager is touched, so CoroutineManager.platform must
     * already provide settings by then. This object keeps no copy of any value; every property
     * access goes to this store.
     */
    private val miscSettings: Settings = CoroutineManager.platform.provideSettings("cgsdk_misc")

    // ADS COUNT =========================================================================
    var ads_itAdType_RequestNumOfDay : Int
        get() = miscSettings.getIntOrNull("ads_itAdType_RequestNumOfDay") ?: 0
        set(value) = miscSettings.putInt("ads_itAdType_RequestNumOfDay", value)

    /**
     * Counters default to 0 when never written, so a fresh store reads 0 and an increment from
     * there stores 1. Reading the default does not write it, so the key stays absent until the
     * setter runs.
     */
    var ads_itAdType_NumAdsWatched : Int
        get() = miscSettings.getIntOrNull("ads_itAdType_NumAdsWatched") ?: 0
        set(value) = miscSettings.putInt("ads_itAdType_NumAdsWatched", value)

    /**
     * Strings default to an empty string when the key is absent. Any caller that parses this value
     * must accept that empty result as well as what it wrote earlier.
     */
    var ads_itAdType_RequestNumOfLoadBucket : String
        get() = miscSettings.getStringOrNull("ads_itAdType_RequestNumOfLoadBucket") ?: ""
        set(value) = miscSettings.putString("ads_itAdType_RequestNumOfLoadBucket", value)

    /**
     * Uses the same pattern as the group above, with its own keys, so each counter is stored and
     * read separately from the others.
     */
    var ads_rvAdType_RequestNumOfDay : Int
        get() = miscSettings.getIntOrNull("ads_rvAdType_RequestNumOfDay") ?: 0
        set(value) = miscSettings.putInt("ads_rvAdType_RequestNumOfDay", value)

    var ads_rvAdType_NumAdsWatched : Int
        get() = miscSettings.getIntOrNull("ads_rvAdType_NumAdsWatched") ?: 0
        set(value) = miscSettings.putInt("ads_rvAdType_NumAdsWatched", value)

    var ads_rvAdType_RequestNumOfLoadBucket : String
        get() = miscSettings.getStringOrNull("ads_rvAdType_RequestNumOfLoadBucket") ?: ""
        set(value) = miscSettings.putString("ads_rvAdType_RequestNumOfLoadBucket", value)

    var ads_itAdPlacement_RequestNumOfDay : Int
        get() = miscSettings.getIntOrNull("ads_itAdPlacement_RequestNumOfDay") ?: 0
        set(value) = miscSettings.putInt("ads_itAdPlacement_RequestNumOfDay", value)

    var ads_itAdPlacement_NumAdsWatched : Int
        get() = miscSettings.getIntOrNull("ads_itAdPlacement_NumAdsWatched") ?: 0
        set(value) = miscSettings.putInt("ads_itAdPlacement_NumAdsWatched", value)

    var ads_rvAdPlacement_RequestNumOfDay : Int
        get() = miscSettings.getIntOrNull("ads_rvAdPlacement_RequestNumOfDay") ?: 0
        set(value) = miscSettings.putInt("ads_rvAdPlacement_RequestNumOfDay", value)

    var ads_rvAdPlacement_NumAdsWatched : Int
        get() = miscSettings.getIntOrNull("ads_rvAdPlacement_NumAdsWatched") ?: 0
        set(value) = miscSettings.putInt("ads_rvAdPlacement_NumAdsWatched", value)

    var ads_bannerAdType_RequestNumOfDay : Int
        get() = miscSettings.getIntOrNull("ads_bannerAdType_RequestNumOfDay") ?: 0
        set(value) = miscSettings.putInt("ads_bannerAdType_RequestNumOfDay", value)

    /**
     * Renaming a key string here, in either the getter or the setter, leaves values saved under
     * the old key unread. The property then reads its default again. The getter and setter keys
     * must stay identical.
     */
    var ads_bannerAdPlacement_RequestNumOfDay : Int
        get() = miscSettings.getIntOrNull("ads_bannerAdPlacement_RequestNumOfDay") ?: 0
        set(value) = miscSettings.putInt("ads_bannerAdPlacement_RequestNumOfDay", value)

    // APP SESSION =========================================================================
    var cgsdk_session_dau_day : Int
        get() = miscSettings.getIntOrNull("cgsdk_session_dau_day") ?: 0
        set(value) = miscSettings.putInt("cgsdk_session_dau_day",value)

    /**
     * Assigning a value replaces the stored number outright. Counting up or resetting it is left
     * to the caller.
     */
    var cgsdk_session_num : Int
        get() = miscSettings.getIntOrNull("cgsdk_session_num") ?: 0
        set(value) = miscSettings.putInt("cgsdk_session_num",value)

    /**
     * Stored with putLong and read with getLongOrNull, so the full Long range survives. Absent
     * reads as 0L.
     */
    var cgsdk_session_midnight_tl : Long
        get() = miscSettings.getLongOrNull("cgsdk_session_midnight_tl") ?: 0L
        set(value) = miscSettings.putLong("cgsdk_session_midnight_tl",value)

    var cgsdk_session_last_pause_time : Long
        get() = miscSettings.getLongOrNull("cgsdk_session_last_pause_time") ?: 0L
        set(value) = miscSettings.putLong("cgsdk_session_last_pause_time",value)


    var cgsdk_session_num_lifetime : Int
        get() = miscSettings.getIntOrNull("cgsdk_session_num_lifetime") ?: 0
        set(value) = miscSettings.putInt("cgsdk_session_num_lifetime",value)

    /**
     * Written only when a caller assigns it. Reads before that return an empty string.
     */
    var cgsdk_first_app_version : String
        get() = miscSettings.getStringOrNull("cgsdk_first_app_version") ?: ""
        set(value) = miscSettings.putString("cgsdk_first_app_version",value)

    var cgsdk_iap_pending : String
        get() = miscSettings.getStringOrNull("cgsdk_iap_pending") ?: ""
        set(value) = miscSettings.putString("cgsdk_iap_pending",value)

    var cgsdk_ad_caching_floor_state : String
        get() = miscSettings.getStringOrNull("cgsdk_ad_caching_floor_state") ?: ""
        set(value) = miscSettings.putString("cgsdk_ad_caching_floor_state",value)

    var cgsdk_ad_caching_last_tracking_at : Long
        get() = miscSettings.getLongOrNull("cgsdk_ad_caching_last_tracking_at") ?: 0L
        set(value) = miscSettings.putLong("cgsdk_ad_caching_last_tracking_at",value)

    var cgsdk_ad_caching_tracking_counters : String
        get() = miscSettings.getStringOrNull("cgsdk_ad_caching_tracking_counters") ?: ""
        set(value) = miscSettings.putString("cgsdk_ad_caching_tracking_counters",value)

    var cgsdk_ad_caching_bucket_state : String
        get() = miscSettings.getStringOrNull("cgsdk_ad_caching_bucket_state") ?: ""
        set(value) = miscSettings.putString("cgsdk_ad_caching_bucket_state",value)

    /**
     * This is the only Boolean here whose absent value reads as true. It stays true until false is
     * written.
     */
    var puzMast_shouldShowFtue : Boolean
        get() = miscSettings.getBooleanOrNull("puzMast_shouldShowFtue") ?: true
        set(value) = miscSettings.putBoolean("puzMast_shouldShowFtue",value)

    var puzMast_lastDayChecked : Long
        get() = miscSettings.getLongOrNull("puzMast_lastDayChecked") ?: 0L
        set(value) = miscSettings.putLong("puzMast_lastDayChecked",value)

    /**
     * Absent reads as false, like the other Booleans apart from puzMast_shouldShowFtue.
     */
    var puzMast_isStartedForDay : Boolean
        get() = miscSettings.getBooleanOrNull("puzMast_isStartedForDay") ?: false
        set(value) = miscSettings.putBoolean("puzMast_isStartedForDay",value)

    var puzMast_totalProg : Int
        get() = miscSettings.getIntOrNull("puzMast_totalProg") ?: 0
        set(value) = miscSettings.putInt("puzMast_totalProg",value)

    var puzMast_curGoalProg : Int
        get() = miscSettings.getIntOrNull("puzMast_curGoalProg") ?: 0
        set(value) = miscSettings.putInt("puzMast_curGoalProg",value)

    /**
     * Unlike the other Int properties, an absent value reads as -1 here. A stored 0 is therefore
     * told apart from a key that was never written.
     */
    var puzMast_curGoalId : Int
        get() = miscSettings.getIntOrNull("puzMast_curGoalId") ?: -1
        set(value) = miscSettings.putInt("puzMast_curGoalId",value)

    var puzMast_lastViewedAt : Long
        get() = miscSettings.getLongOrNull("puzMast_lastViewedAt") ?: 0L
        set(value) = miscSettings.putLong("puzMast_lastViewedAt",value)

    /**
     * Plain Int with default 0. Changes to it are not tied to puzMast_numViews or
     * puzMast_lastViewedAt by this object; any link between them is kept by callers.
     */
    var puzMast_numGoalsCompletedSinceLastView : Int
        get() = miscSettings.getIntOrNull("puzMast_numGoalsCompletedSinceLastView") ?: 0
        set(value) = miscSettings.putInt("puzMast_numGoalsCompletedSinceLastView",value)

    var puzMast_numViews : Int
        get() = miscSettings.getIntOrNull("puzMast_numViews") ?: 0
        set(value) = miscSettings.putInt("puzMast_numViews",value)

    var puzMast_numClose : Int
        get() = miscSettings.getIntOrNull("puzMast_numClose") ?: 0
        set(value) = miscSettings.putInt("puzMast_numClose",value)

    var puzMast_viewedAfterAllGoalsCompleted : Boolean
        get() = miscSettings.getBooleanOrNull("puzMast_viewedAfterAllGoalsCompleted") ?: false
        set(value) = miscSettings.putBoolean("puzMast_viewedAfterAllGoalsCompleted",value)

    /**
     * Holds whatever string the caller assigns, with no parsing or checking here. A failed or
     * partial format is only seen when a caller decodes it.
     */
    var puzMast_goalsData : String
        get() = miscSettings.getStringOrNull("puzMast_goalsData") ?: ""
        set(value) = miscSettings.putString("puzMast_goalsData",value)

}
