/*
 * Stores and reads ad load attempts in an ad_request table through an SQL driver. A row is written
 * by insert when a request starts, then one of the two update methods sets loaded to 1 with the
 * revenue fields or to 0. Both updates find the row by request_id, retry_number and dau_day
 * together, so insert must have written those same three values. Every write ends by notifying
 * listeners of the ad_request table, so Query objects from selectAll see the change. Two delete
 * methods split cleanup between banner rows and all other ad types.
 */
package com.mirevik.common.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class AdRequestQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads every row and passes its 22 columns to the mapper in the order of the SELECT list. The
   * cursor indexes 0 to 21 must stay in line with that list. Only load_tl, loaded, rev, cpm,
   * network, creative_id and latency may be null. The !! on every other column throws a
   * NullPointerException if a NULL is stored there. The SQL runs only when the returned Query is
   * executed, and the Query is tied to the ad_request table for change notification.
   */
  public fun <T : Any> selectAll(mapper: (
    ad_type: String,
    ad_unit_name: String,
    ad_unit_id: String,
    source: String,
    midnight_tl: Long,
    request_tl: Long,
    load_tl: Long?,
    request_id: String,
    retry_number: Long,
    load_bucket: String,
    floor: Double,
    ceil: Double,
    fm_1: Double,
    fm_2: Double,
    loaded: Long?,
    rev: Double?,
    cpm: Double?,
    network: String?,
    creative_id: String?,
    latency: Long?,
    dau_day: Long,
    session_num: Long,
  ) -> T): Query<T> = Query(1_847_709_972, arrayOf("ad_request"), driver, "AdRequest.sq",
      "selectAll", """
  |SELECT ad_request.ad_type, ad_request.ad_unit_name, ad_request.ad_unit_id, ad_request.source, ad_request.midnight_tl, ad_request.request_tl, ad_request.load_tl, ad_request.request_id, ad_request.retry_number, ad_request.load_bucket, ad_request.floor, ad_request.ceil, ad_request.fm1, ad_request.fm2, ad_request.loaded, ad_request.rev, ad_request.cpm, ad_request.network, ad_request.creative_id, ad_request.latency, ad_request.dau_day, ad_request.session_num FROM ad_request
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getDouble(10)!!,
      cursor.getDouble(11)!!,
      cursor.getDouble(12)!!,
      cursor.getDouble(13)!!,
      cursor.getLong(14),
      cursor.getDouble(15)?.let { it },
      cursor.getDouble(16)?.let { it },
      cursor.getString(17)?.let { it },
      cursor.getString(18)?.let { it },
      cursor.getLong(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Uses the mapper overload and builds one Ad_request per row, keeping the same argument order.
   */
  public fun selectAll(): Query<Ad_request> = selectAll { ad_type, ad_unit_name, ad_unit_id,
      source, midnight_tl, request_tl, load_tl, request_id, retry_number, load_bucket, floor,
      ceil, fm_1, fm_2, loaded, rev, cpm, network, creative_id, latency, dau_day, session_num ->
    Ad_request(
      ad_type,
      ad_unit_name,
      ad_unit_id,
      source,
      midnight_tl,
      request_tl,
      load_tl,
      request_id,
      retry_number,
      load_bucket,
      floor,
      ceil,
      fm_1,
      fm_2,
      loaded,
      rev,
      cpm,
      network,
      creative_id,
      latency,
      dau_day,
      session_num
    )
  }

  /**
   * Writes one attempt with all 22 columns. Callers that have no load result yet can pass null for
   * loaded, rev, cpm, network, creative_id, latency and load_tl.
   */
  public fun insert(
    ad_type: String,
    ad_unit_name: String,
    ad_unit_id: String,
    source: String,
    midnight_tl: Long,
    request_tl: Long,
    load_tl: Long?,
    request_id: String,
    retry_number: Long,
    load_bucket: String,
    floor: Double,
    ceil: Double,
    fm1: Double,
    fm2: Double,
    loaded: Long?,
    rev: Double?,
    cpm: Double?,
    network: String?,
    creative_id: String?,
    latency: Long?,
    dau_day: Long,
    session_num: Long,
  ) {
    driver.execute(1_541_283_594, """
        |INSERT INTO ad_request (
        |    ad_type, ad_unit_name, ad_unit_id, source,
        |    midnight_tl, request_tl, load_tl,
        |    request_id, retry_number, load_bucket,
        |    floor, ceil, fm1, fm2,
        |    loaded, rev, cpm, network, creative_id, latency,
        |    dau_day, session_num
        |) VALUES (
        |    ?, ?, ?, ?,
        |    ?, ?, ?,
        |    ?, ?, ?,
        |    ?, ?, ?, ?,
        |    ?, ?, ?, ?, ?, ?,
        |    ?, ?
        |)
        """.trimMargin(), 22) {
          // Bind indexes are zero-based and follow the order of the ? placeholders. Index 12 fills
          // fm1 from the fm1 parameter.
          bindString(0, ad_type)
          bindString(1, ad_unit_name)
          bindString(2, ad_unit_id)
          bindString(3, source)
          bindLong(4, midnight_tl)
          bindLong(5, request_tl)
          bindLong(6, load_tl)
          bindString(7, request_id)
          bindLong(8, retry_number)
          bindString(9, load_bucket)
          bindDouble(10, floor)
          bindDouble(11, ceil)
          bindDouble(12, fm1)
          bindDouble(13, fm2)
          bindLong(14, loaded?.let { it })
          bindDouble(15, rev?.let { it })
          bindDouble(16, cpm?.let { it })
          bindString(17, network?.let { it })
          bindString(18, creative_id?.let { it })
          bindLong(19, latency?.let { it })
          bindLong(20, dau_day)
          bindLong(21, session_num)
        }
    // Uses the same identifier as the execute call and marks ad_request as changed, so queries
    // listening on it re-run.
    notifyQueries(1_541_283_594) { emit ->
      emit("ad_request")
    }
  }

  /**
   * Sets loaded = 1 and records revenue and timing on every row matching request_id, retry_number
   * and dau_day. If no row matches, nothing changes and no error is raised. For example, retry 2
   * of a request updates only the row inserted with retry_number 2.
   */
  public fun updateLoadSuccess(
    rev: Double?,
    cpm: Double?,
    network: String?,
    creative_id: String?,
    load_tl: Long?,
    latency: Long?,
    request_id: String,
    retry_number: Long,
    dau_day: Long,
  ) {
    driver.execute(-62_086_461, """
        |UPDATE ad_request
        |SET loaded = 1,
        |    rev = ?,
        |    cpm = ?,
        |    network = ?,
        |    creative_id = ?,
        |    load_tl = ?,
        |    latency = ?
        |WHERE request_id = ? AND retry_number = ? AND dau_day = ?
        """.trimMargin(), 9) {
          bindDouble(0, rev?.let { it })
          bindDouble(1, cpm?.let { it })
          bindString(2, network?.let { it })
          bindString(3, creative_id?.let { it })
          bindLong(4, load_tl?.let { it })
          bindLong(5, latency?.let { it })
          bindString(6, request_id)
          bindLong(7, retry_number)
          bindLong(8, dau_day)
        }
    notifyQueries(-62_086_461) { emit ->
      emit("ad_request")
    }
  }

  /**
   * Sets loaded = 0 and records only timing. It leaves rev, cpm, network and creative_id as they
   * were, so they stay null if insert left them null.
   */
  public fun updateLoadFailure(
    load_tl: Long?,
    latency: Long?,
    request_id: String,
    retry_number: Long,
    dau_day: Long,
  ) {
    driver.execute(718_509_130, """
        |UPDATE ad_request
        |SET loaded = 0,
        |    load_tl = ?,
        |    latency = ?
        |WHERE request_id = ? AND retry_number = ? AND dau_day = ?
        """.trimMargin(), 5) {
          bindLong(0, load_tl?.let { it })
          bindLong(1, latency?.let { it })
          bindString(2, request_id)
          bindLong(3, retry_number)
          bindLong(4, dau_day)
        }
    notifyQueries(718_509_130) { emit ->
      emit("ad_request")
    }
  }

  /**
   * The bound is inclusive and banner rows are skipped. For example, deleteOlderThan(5) removes
   * non-banner rows with dau_day 3, 4 or 5 but keeps a banner row from day 4.
   */
  public fun deleteOlderThan(dau_day: Long) {
    driver.execute(538_484_281,
        "DELETE FROM ad_request WHERE dau_day <= ? AND ad_type != 'banner'", 1) {
          bindLong(0, dau_day)
        }
    notifyQueries(538_484_281) { emit ->
      emit("ad_request")
    }
  }

  /**
   * This is the counterpart to deleteOlderThan and removes only banner rows with dau_day at or
   * below the argument. That lets banners be kept for a different number of days.
   */
  public fun deleteOlderThanBanner(dau_day: Long) {
    driver.execute(68_664_005,
        "DELETE FROM ad_request WHERE dau_day <= ? AND ad_type = 'banner'", 1) {
          bindLong(0, dau_day)
        }
    notifyQueries(68_664_005) { emit ->
      emit("ad_request")
    }
  }
}
