/*
 * Holds one game_metrics row, with fields in the order GameMetricsQueries reads and binds them.
 * metric, midnight_tl, tl, dau_day and session_num are non-null, while the s and d slots may be
 * null.
 */
package com.mirevik.common.db

public data class Game_metrics(
  public val metric: String,
  public val midnight_tl: Long,
  public val tl: Long,
  public val s1: String?,
  public val s2: String?,
  public val s3: String?,
  public val s4: String?,
  public val s5: String?,
  public val d1: Double?,
  public val d2: Double?,
  public val d3: Double?,
  public val d4: Double?,
  public val d5: Double?,
  public val d6: Double?,
  public val d7: Double?,
  public val d8: Double?,
  public val d9: Double?,
  public val d10: Double?,
  public val dau_day: Long,
  public val session_num: Long,
)
