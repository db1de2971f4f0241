/*
 * Exposes four read-only SQL lookups over the ad_view, session and ad_request tables as observable
 * Query objects that share one SqlDriver. Each public method builds a private inner Query subclass
 * that holds the bound arguments and a mapper, which turns column 0 of a row into a non-null
 * value. When the query runs, execute sends the SQL to the driver and binds the arguments in
 * placeholder order. Listeners are registered on exactly the tables each SQL statement reads, so
 * observers are notified when any of those tables changes.
 */
package com.mirevik.common.core.ads.adCaching

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AdCachingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Sums cpm for one placement over the last n distinct days that have a session, counting only
   * days before todayDauDay. For example, with sessions on days 7, 8 and 10, todayDauDay 11 and n
   * 2, only days 10 and 8 count. COALESCE turns an empty match into 0.0, so the non-null read of
   * column 0 holds.
   */
  public fun getCpmSumForAdPlacementForLastNDauDays(
    adPlacement: String,
    todayDauDay: Long,
    n: Long,
  ): Query<Double> = GetCpmSumForAdPlacementForLastNDauDaysQuery(adPlacement, todayDauDay, n) { cursor ->
    cursor.getDouble(0)!!
  }

  /**
   * Counts how many of those past session days actually exist, capped at n. With sessions on days
   * 7, 8 and 10, todayDauDay 11 and n 5, the result is 3, so callers can tell when history is
   * shorter than n.
   */
  public fun getCountOfPastNDauDaysWithSession(todayDauDay: Long, n: Long): Query<Long> =
      GetCountOfPastNDauDaysWithSessionQuery(todayDauDay, n) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Uses the same day window as the cpm sum but counts ad_view rows, so the two results cover
   * identical days.
   */
  public fun getImpCountForAdPlacementForLastNDauDays(
    adPlacement: String,
    todayDauDay: Long,
    n: Long,
  ): Query<Long> = GetImpCountForAdPlacementForLastNDauDaysQuery(adPlacement, todayDauDay, n) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Pages through the loaded flags of matching requests, newest first, using count as the page
   * size and offset as the number of rows to skip.
   */
  public fun getFillRateRowsForAdTypeAndAdLoadBucket(
    adType: String,
    loadBucket: String,
    count: Long,
    offset: Long,
  ): Query<Long> = GetFillRateRowsForAdTypeAndAdLoadBucketQuery(adType, loadBucket, count, offset) { cursor
      ->
    cursor.getLong(0)!!
  }

  private inner class GetCpmSumForAdPlacementForLastNDauDaysQuery<out T : Any>(
    public val adPlacement: String,
    public val todayDauDay: Long,
    public val n: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Both tables are watched because the day window comes from session, so a new session day can
     * change the result even when ad_view is unchanged.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ad_view", "session", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ad_view", "session", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -2062740488,
      sql = """
      |SELECT COALESCE(SUM(cpm), 0.0) FROM ad_view
      |WHERE ad_placement = ?
      |  AND dau_day IN (
      |    SELECT DISTINCT dau_day FROM session
      |    WHERE dau_day < ?
      |    ORDER BY dau_day DESC
      |    LIMIT ?
      |  )
      """.trimMargin(),
      mapper = mapper,
      parameters = 3
    ) {
      // Bind indexes are zero-based and must follow the order of the ? placeholders in the SQL.
      bindString(0, adPlacement)
      bindLong(1, todayDauDay)
      bindLong(2, n)
    }

    override fun toString(): String = "AdCaching.sq:getCpmSumForAdPlacementForLastNDauDays"
  }

  private inner class GetCountOfPastNDauDaysWithSessionQuery<out T : Any>(
    public val todayDauDay: Long,
    public val n: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Only session is read here, so changes to ad_view do not trigger a requery.
      driver.addListener("session", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("session", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 1029766075,
      sql = """
      |SELECT COUNT(*) FROM (
      |    SELECT DISTINCT dau_day FROM session
      |    WHERE dau_day < ?
      |    ORDER BY dau_day DESC
      |    LIMIT ?
      |)
      """.trimMargin(),
      mapper = mapper,
      parameters = 2
    ) {
      bindLong(0, todayDauDay)
      bindLong(1, n)
    }

    override fun toString(): String = "AdCaching.sq:getCountOfPastNDauDaysWithSession"
  }

  private inner class GetImpCountForAdPlacementForLastNDauDaysQuery<out T : Any>(
    public val adPlacement: String,
    public val todayDauDay: Long,
    public val n: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ad_view", "session", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ad_view", "session", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 373148640,
      sql = """
      |SELECT COUNT(*) FROM ad_view
      |WHERE ad_placement = ?
      |  AND dau_day IN (
      |    SELECT DISTINCT dau_day FROM session
      |    WHERE dau_day < ?
      |    ORDER BY dau_day DESC
      |    LIMIT ?
      |  )
      """.trimMargin(),
      mapper = mapper,
      parameters = 3
    ) {
      bindString(0, adPlacement)
      bindLong(1, todayDauDay)
      bindLong(2, n)
    }

    override fun toString(): String = "AdCaching.sq:getImpCountForAdPlacementForLastNDauDays"
  }

  private inner class GetFillRateRowsForAdTypeAndAdLoadBucketQuery<out T : Any>(
    public val adType: String,
    public val loadBucket: String,
    public val count: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // The SQL reads only ad_request.
      driver.addListener("ad_request", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ad_request", listener = listener)
    }

    /**
     * In the ORDER BY, load_tl IS NULL yields 0 for rows with a timestamp and 1 for rows without
     * one. Rows with a timestamp therefore sort first, newest first, and rows without one sort
     * last. The filter on loaded IS NOT NULL keeps the non-null read of column 0 valid.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 2097175268,
      sql = """
      |SELECT loaded FROM ad_request
      |WHERE ad_type = ?
      |  AND load_bucket = ?
      |  AND loaded IS NOT NULL
      |ORDER BY load_tl IS NULL, load_tl DESC
      |LIMIT ? OFFSET ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 4
    ) {
      bindString(0, adType)
      bindString(1, loadBucket)
      bindLong(2, count)
      bindLong(3, offset)
    }

    override fun toString(): String = "AdCaching.sq:getFillRateRowsForAdTypeAndAdLoadBucket"
  }
}
