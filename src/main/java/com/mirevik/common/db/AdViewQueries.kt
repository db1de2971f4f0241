/*
 * Records ad displays in an ad_view table, with one row per shown ad keyed by view_request_id and
 * dau_day. insertImpression creates the row when an ad is shown. updateClick and updateClose then
 * fill in click and close data on the row with the same view_request_id and dau_day. Each write
 * notifies listeners of the ad_view table so Query objects from selectAll refresh. Cleanup is
 * split between banner rows and all other ad types, as for requests.
 */
package com.mirevik.common.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class AdViewQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads all rows in SELECT-list order into the mapper. Only click_tl, close_tl and ad_view_time
   * may be null, and a NULL in any other column makes the !! throw. Cursor indexes 0 to 21 must
   * match the column order of the SELECT.
   */
  public fun <T : Any> selectAll(mapper: (
    ad_type: String,
    ad_placement: String,
    ad_unit_name: String,
    ad_unit_id: String,
    source: String,
    midnight_tl: Long,
    impression_tl: Long,
    click_tl: Long?,
    close_tl: Long?,
    request_id: String,
    view_request_id: String,
    rev: Double,
    cpm: Double,
    network: String,
    creative_id: String,
    game_placement: String,
    show_multiplier: Double,
    auto_force_close_time: Long,
    click_count: Long,
    ad_view_time: Long?,
    dau_day: Long,
    session_num: Long,
  ) -> T): Query<T> = Query(-1_747_487_258, arrayOf("ad_view"), driver, "AdView.sq", "selectAll", """
  |SELECT ad_view.ad_type, ad_view.ad_placement, ad_view.ad_unit_name, ad_view.ad_unit_id, ad_view.source, ad_view.midnight_tl, ad_view.impression_tl, ad_view.click_tl, ad_view.close_tl, ad_view.request_id, ad_view.view_request_id, ad_view.rev, ad_view.cpm, ad_view.network, ad_view.creative_id, ad_view.game_placement, ad_view.show_multiplier, ad_view.auto_force_close_time, ad_view.click_count, ad_view.ad_view_time, ad_view.dau_day, ad_view.session_num FROM ad_view
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getDouble(11)!!,
      cursor.getDouble(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getDouble(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Builds one Ad_view per row through the mapper overload.
   */
  public fun selectAll(): Query<Ad_view> = selectAll { ad_type, ad_placement, ad_unit_name,
      ad_unit_id, source, midnight_tl, impression_tl, click_tl, close_tl, request_id,
      view_request_id, rev, cpm, network, creative_id, game_placement, show_multiplier,
      auto_force_close_time, click_count, ad_view_time, dau_day, session_num ->
    Ad_view(
      ad_type,
      ad_placement,
      ad_unit_name,
      ad_unit_id,
      source,
      midnight_tl,
      impression_tl,
      click_tl,
      close_tl,
      request_id,
      view_request_id,
      rev,
      cpm,
      network,
      creative_id,
      game_placement,
      show_multiplier,
      auto_force_close_time,
      click_count,
      ad_view_time,
      dau_day,
      session_num
    )
  }

  /**
   * Takes 18 values for a 22-column row. The SQL itself sets click_tl, close_tl and ad_view_time
   * to NULL and click_count to 0. Those four columns are skipped when binding, so bind indexes 0
   * to 17 map only to the ? placeholders in order.
   */
  public fun insertImpression(
    ad_type: String,
    ad_placement: String,
    ad_unit_name: String,
    ad_unit_id: String,
    source: String,
    midnight_tl: Long,
    impression_tl: Long,
    request_id: String,
    view_request_id: String,
    rev: Double,
    cpm: Double,
    network: String,
    creative_id: String,
    game_placement: String,
    show_multiplier: Double,
    auto_force_close_time: Long,
    dau_day: Long,
    session_num: Long,
  ) {
    driver.execute(-2_028_637_279, """
        |INSERT INTO ad_view (
        |    ad_type, ad_placement, ad_unit_name, ad_unit_id, source,
        |    midnight_tl, impression_tl, click_tl, close_tl,
        |    request_id, view_request_id,
        |    rev, cpm, network, creative_id,
        |    game_placement, show_multiplier, auto_force_close_time,
        |    click_count, ad_view_time,
        |    dau_day, session_num
        |) VALUES (
        |    ?, ?, ?, ?, ?,
        |    ?, ?, NULL, NULL,
        |    ?, ?,
        |    ?, ?, ?, ?,
        |    ?, ?, ?,
        |    0, NULL,
        |    ?, ?
        |)
        """.trimMargin(), 18) {
          bindString(0, ad_type)
          bindString(1, ad_placement)
          bindString(2, ad_unit_name)
          bindString(3, ad_unit_id)
          bindString(4, source)
          bindLong(5, midnight_tl)
          bindLong(6, impression_tl)
          bindString(7, request_id)
          bindString(8, view_request_id)
          bindDouble(9, rev)
          bindDouble(10, cpm)
          bindString(11, network)
          bindString(12, creative_id)
          bindString(13, game_placement)
          bindDouble(14, show_multiplier)
          bindLong(15, auto_force_close_time)
          bindLong(16, dau_day)
          bindLong(17, session_num)
        }
    notifyQueries(-2_028_637_279) { emit ->
      emit("ad_view")
    }
  }

  public fun updateClick(
    click_tl: Long?,
    view_request_id: String,
    dau_day: Long,
  ) {
    // Increments click_count in SQL and overwrites click_tl with each call. For example, two
    // clicks give click_count 2 and the second click's time. Passing null clears click_tl but
    // still counts the click.
    driver.execute(-790_095_648, """
        |UPDATE ad_view
        |SET click_count = click_count + 1,
        |    click_tl = ?
        |WHERE view_request_id = ? AND dau_day = ?
        """.trimMargin(), 3) {
          bindLong(0, click_tl?.let { it })
          bindString(1, view_request_id)
          bindLong(2, dau_day)
        }
    notifyQueries(-790_095_648) { emit ->
      emit("ad_view")
    }
  }

  /**
   * Overwrites close_tl and ad_view_time on every row matching view_request_id and dau_day. A
   * repeated call replaces the earlier values, and a call with no matching row changes nothing.
   */
  public fun updateClose(
    close_tl: Long?,
    ad_view_time: Long?,
    view_request_id: String,
    dau_day: Long,
  ) {
    driver.execute(-790_089_392, """
        |UPDATE ad_view
        |SET close_tl = ?,
        |    ad_view_time = ?
        |WHERE view_request_id = ? AND dau_day = ?
        """.trimMargin(), 4) {
          bindLong(0, close_tl?.let { it })
          bindLong(1, ad_view_time?.let { it })
          bindString(2, view_request_id)
          bindLong(3, dau_day)
        }
    notifyQueries(-790_089_392) { emit ->
      emit("ad_view")
    }
  }

  /**
   * The day bound is inclusive and banner rows are left for deleteOlderThanBanner.
   */
  public fun deleteOlderThan(dau_day: Long) {
    driver.execute(1_356_848_523,
        "DELETE FROM ad_view WHERE dau_day <= ? AND ad_type != 'banner'", 1) {
          bindLong(0, dau_day)
        }
    notifyQueries(1_356_848_523) { emit ->
      emit("ad_view")
    }
  }

  /**
   * Removes only banner view rows with dau_day at or below the argument.
   */
  public fun deleteOlderThanBanner(dau_day: Long) {
    driver.execute(-571_296_617,
        "DELETE FROM ad_view WHERE dau_day <= ? AND ad_type = 'banner'", 1) {
          bindLong(0, dau_day)
        }
    notifyQueries(-571_296_617) { emit ->
      emit("ad_view")
    }
  }
}
