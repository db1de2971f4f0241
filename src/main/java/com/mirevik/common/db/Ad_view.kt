/*
 * Holds one row of ad view data as an immutable value: placement and unit identifiers, request
 * ids, revenue, cpm and timing figures, with click, close and view time allowed to be absent.
 */
package com.mirevik.common.db

data class Ad_view (
    val ad_type: String,
    val ad_placement: String,
    val ad_unit_name: String,
    val ad_unit_id: String,
    val source: String,
    val midnight_tl: Long,
    val impression_tl: Long,
    val click_tl: Long?,
    val close_tl: Long?,
    val request_id: String,
    val view_request_id: String,
    val rev: Double,
    val cpm: Double,
    val network: String,
    val creative_id: String,
    val game_placement: String,
    val show_multiplier: Double,
    val auto_force_close_time: Long,
    val click_count: Long,
    val ad_view_time: Long?,
    val dau_day: Long,
    val session_num: Long,
)
