/*
 * Reads and writes the session table through a SqlDriver, one row per session keyed by dau_day,
 * session_num and midnight_tl. insert creates a row with session_time at zero,
 * incrementSessionTime then adds elapsed time to that same key, and deleteOlderThan prunes rows by
 * day. Each write calls notifyQueries on "session", so a Query from selectAll that has listeners
 * is told to run again.
 */
package com.mirevik.common.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class SessionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 4 follow the order of the SELECT list, and a NULL in any column makes its
   * !! throw while mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    midnight_tl: Long,
    tl: Long,
    session_num: Long,
    session_time: Long,
    dau_day: Long,
  ) -> T): Query<T> = Query(746027498, arrayOf("session"), driver, "Session.sq", "selectAll",
      "SELECT session.midnight_tl, session.tl, session.session_num, session.session_time, session.dau_day FROM session")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectAll(): Query<Session> = selectAll { midnight_tl, tl, session_num,
      session_time, dau_day ->
    Session(
      midnight_tl,
      tl,
      session_num,
      session_time,
      dau_day
    )
  }

  public fun insert(
    dau_day: Long,
    session_num: Long,
    midnight_tl: Long,
    tl: Long,
  ) {
    driver.execute(-2067327500, """
        |INSERT INTO session (dau_day, session_num, midnight_tl, tl, session_time)
        |VALUES (?, ?, ?, ?, 0)
        """.trimMargin(), 4) {
          bindLong(0, dau_day)
          bindLong(1, session_num)
          bindLong(2, midnight_tl)
          bindLong(3, tl)
        }
    notifyQueries(-2067327500) { emit ->
      emit("session")
    }
  }

  public fun incrementSessionTime(
    session_time: Long,
    dau_day: Long,
    session_num: Long,
    midnight_tl: Long,
  ) {
    // The delta is added inside SQL rather than read and rewritten, so a stored 30 plus a bound 15
    // gives 45; if no row matches all three keys nothing changes, yet listeners are still
    // notified.
    driver.execute(517509007, """
        |UPDATE session
        |SET session_time = session_time + ?
        |WHERE dau_day = ? AND session_num = ? AND midnight_tl = ?
        """.trimMargin(), 4) {
          bindLong(0, session_time)
          bindLong(1, dau_day)
          bindLong(2, session_num)
          bindLong(3, midnight_tl)
        }
    notifyQueries(517509007) { emit ->
      emit("session")
    }
  }

  public fun deleteOlderThan(dau_day: Long) {
    // The comparison is inclusive: deleteOlderThan(10) removes day 10 as well as every earlier
    // day.
    driver.execute(1510329999, """DELETE FROM session WHERE dau_day <= ?""", 1) {
          bindLong(0, dau_day)
        }
    notifyQueries(1510329999) { emit ->
      emit("session")
    }
  }
}
