/*
 * Holds one immutable, non-null record of a user's state, with yes/no style fields typed as Long
 * and attribution, version and device details as String.
 */
package com.mirevik.common.db

/**
 * As a data class, two instances are equal only when all twenty-one properties match, and copy can
 * change individual fields.
 */
data class User_state (
  val id: Long,
  val is_payer: Long,
  val is_reinstall: Long,
  val country_code: String,
  val att_status: Long,
  val notifs_allowed: Long,
  val adjust_campaign: String,
  val adjust_network: String,
  val adjust_ad_group: String,
  val adjust_creative: String,
  val install_tl: Long,
  val level_num: Long,
  val calendar_day: Long,
  val session_num_lifetime: Long,
  val session_num_of_day: Long,
  val cur_app_version: String,
  val first_app_version: String,
  val device_category: String,
  val device_ram: Long,
  val device_resolution: String,
  val num_dau_days: Long
)
