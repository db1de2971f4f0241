/*
 * Reads, appends and prunes rows of the game_metrics table through a SqlDriver. selectAll builds a
 * Query whose cursor mapper hands the twenty columns to a caller lambda by position, and the
 * no-argument overload turns each row into a Game_metrics. insert and deleteOlderThan run their
 * statements and then notify listeners on "game_metrics", so live Query objects re-execute. The
 * SELECT column order, the cursor indexes and the bind indexes must stay aligned.
 */
package com.mirevik.common.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class GameMetricsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0..19 follow the SELECT list. metric, midnight_tl, tl, dau_day and
   * session_num are read with !!, so a NULL in any of them throws while the row is mapped and
   * never reaches mapper.
   */
  public fun <T : Any> selectAll(mapper: (
    metric: String,
    midnight_tl: Long,
    tl: Long,
    s1: String?,
    s2: String?,
    s3: String?,
    s4: String?,
    s5: String?,
    d1: Double?,
    d2: Double?,
    d3: Double?,
    d4: Double?,
    d5: Double?,
    d6: Double?,
    d7: Double?,
    d8: Double?,
    d9: Double?,
    d10: Double?,
    dau_day: Long,
    session_num: Long
  ) -> T): Query<T> = Query(1_082_655_599, arrayOf("game_metrics"), driver, "GameMetrics.sq",
      "selectAll", "SELECT game_metrics.metric, game_metrics.midnight_tl, game_metrics.tl, game_metrics.s1, game_metrics.s2, game_metrics.s3, game_metrics.s4, game_metrics.s5, game_metrics.d1, game_metrics.d2, game_metrics.d3, game_metrics.d4, game_metrics.d5, game_metrics.d6, game_metrics.d7, game_metrics.d8, game_metrics.d9, game_metrics.d10, game_metrics.dau_day, game_metrics.session_num FROM game_metrics") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getDouble(8),
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getDouble(12),
      cursor.getDouble(13),
      cursor.getDouble(14),
      cursor.getDouble(15),
      cursor.getDouble(16),
      cursor.getDouble(17),
      cursor.getLong(18)!!,
      cursor.getLong(19)!!
    )
  }

  /**
   * Passes each row straight into Game_metrics in column order. Missing s and d values stay null.
   */
  public fun selectAll(): Query<Game_metrics> = selectAll { metric, midnight_tl, tl, s1, s2, s3, s4,
      s5, d1, d2, d3, d4, d5, d6, d7, d8, d9, d10, dau_day, session_num ->
    Game_metrics(
      metric,
      midnight_tl,
      tl,
      s1,
      s2,
      s3,
      s4,
      s5,
      d1,
      d2,
      d3,
      d4,
      d5,
      d6,
      d7,
      d8,
      d9,
      d10,
      dau_day,
      session_num
    )
  }

  public fun insert(
    metric: String,
    midnight_tl: Long,
    tl: Long,
    s1: String?,
    s2: String?,
    s3: String?,
    s4: String?,
    s5: String?,
    d1: Double?,
    d2: Double?,
    d3: Double?,
    d4: Double?,
    d5: Double?,
    d6: Double?,
    d7: Double?,
    d8: Double?,
    d9: Double?,
    d10: Double?,
    dau_day: Long,
    session_num: Long,
  ) {
    // The same identifier is passed to notifyQueries below. The 20 is the parameter count and must
    // equal both the placeholder count and the number of binds.
    driver.execute(-279_608_689,
        """
    |INSERT INTO game_metrics (
    |    metric, midnight_tl, tl,
    |    s1, s2, s3, s4, s5,
    |    d1, d2, d3, d4, d5, d6, d7, d8, d9, d10,
    |    dau_day, session_num
    |) VALUES (
    |    ?, ?, ?,
    |    ?, ?, ?, ?, ?,
    |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    |    ?, ?
    |)
    """.trimMargin(), 20) {
          bindString(0, metric)
          bindLong(1, midnight_tl)
          bindLong(2, tl)
          bindString(3, s1)
          bindString(4, s2)
          bindString(5, s3)
          bindString(6, s4)
          bindString(7, s5)
          bindDouble(8, d1)
          bindDouble(9, d2)
          bindDouble(10, d3)
          bindDouble(11, d4)
          bindDouble(12, d5)
          bindDouble(13, d6)
          bindDouble(14, d7)
          bindDouble(15, d8)
          bindDouble(16, d9)
          bindDouble(17, d10)
          bindLong(18, dau_day)
          bindLong(19, session_num)
        }
    notifyQueries(-279_608_689) { emit ->
      emit("game_metrics")
    }
  }

  public fun deleteOlderThan(dau_day: Long) {
    // Because the test is <=, the given day itself is removed. For example, deleteOlderThan(10)
    // drops rows with dau_day 10 and lower and keeps 11 onward.
    driver.execute(-748_134_316, """DELETE FROM game_metrics WHERE dau_day <= ?""", 1) {
          bindLong(0, dau_day)
        }
    notifyQueries(-748_134_316) { emit ->
      emit("game_metrics")
    }
  }
}
