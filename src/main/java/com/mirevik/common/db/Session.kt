/*
 * Holds one session's timing and day values as plain Long fields.
 */
package com.mirevik.common.db

public data class Session(
  public val midnight_tl: Long,
  public val tl: Long,
  public val session_num: Long,
  public val session_time: Long,
  public val dau_day: Long,
)
