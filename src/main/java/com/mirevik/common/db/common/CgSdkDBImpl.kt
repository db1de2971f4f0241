/*
 * Defines the local SQLDelight database: one SqlDriver is handed both to the transaction base
 * class and to every generated query group, so all groups read and write through the same driver
 * and its transactions. The nested Schema creates six tables and seven indexes, and its migrate
 * step executes nothing. Tables must exist before any query group runs a statement, so the
 * schema's create has to run against a new database first. Two single-row tables hold current
 * state, and four keyed by dau_day and midnight_tl hold per-event and per-session records.
 */
package com.mirevik.common.db.common

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.mirevik.common.core.ads.adCaching.AdCachingQueries
import com.mirevik.common.db.AdRequestQueries
import com.mirevik.common.db.AdViewQueries
import com.mirevik.common.db.AdsStateQueries
import com.mirevik.common.db.CgSdkDB
import com.mirevik.common.db.GameMetricsQueries
import com.mirevik.common.db.SessionQueries
import com.mirevik.common.db.UserStateQueries

/**
 * The driver is not kept as a property of its own. It goes to TransacterImpl, which supplies
 * transaction handling, and to each query group built below, so a transaction opened here also
 * covers statements issued by any of those groups.
 */
internal class CgSdkDBImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), CgSdkDB {
  /**
   * Each query group is built eagerly at construction, one instance per group, each holding the
   * same driver passed in above.
   */
  public override val adCachingQueries: AdCachingQueries = AdCachingQueries(driver)

  public override val adRequestQueries: AdRequestQueries = AdRequestQueries(driver)

  public override val adViewQueries: AdViewQueries = AdViewQueries(driver)

  public override val adsStateQueries: AdsStateQueries = AdsStateQueries(driver)

  public override val gameMetricsQueries: GameMetricsQueries = GameMetricsQueries(driver)

  public override val sessionQueries: SessionQueries = SessionQueries(driver)

  public override val userStateQueries: UserStateQueries = UserStateQueries(driver)

  /**
   * A singleton schema whose QueryResult.Value return type means create and migrate finish
   * synchronously rather than returning an async result.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Drivers compare the version stored in the database with this value to choose between calling
    // create for a new database and migrate for an older one.
    public override val version: Long
      get() = 1

    // Statements run in sequence, with every table created before the indexes that need it. Each
    // call passes a null identifier, so the driver caches none of these one-off statements, and 0
    // parameters, so nothing is bound. trimMargin strips each line up to its leading '|'.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // One row per request, retry and day: request "r" retried twice on day 3 gives keys (r,0,3),
      // (r,1,3) and (r,2,3), while a second row with the same triple violates the key. Outcome
      // columns such as loaded, rev and network are nullable, so a row can be stored before a load
      // result is known.
      driver.execute(null, """
          |CREATE TABLE ad_request (
          |    ad_type        TEXT    NOT NULL,
          |    ad_unit_name   TEXT    NOT NULL,
          |    ad_unit_id     TEXT    NOT NULL,
          |    source         TEXT    NOT NULL,
          |    midnight_tl    INTEGER NOT NULL,
          |    request_tl     INTEGER NOT NULL,
          |    load_tl        INTEGER,
          |    request_id     TEXT    NOT NULL,
          |    retry_number   INTEGER NOT NULL,
          |    load_bucket    TEXT    NOT NULL,
          |    floor          REAL    NOT NULL,
          |    ceil           REAL    NOT NULL,
          |    fm1            REAL    NOT NULL,
          |    fm2            REAL    NOT NULL,
          |    loaded         INTEGER,
          |    rev            REAL,
          |    cpm            REAL,
          |    network        TEXT,
          |    creative_id    TEXT,
          |    latency        INTEGER,
          |    dau_day        INTEGER NOT NULL,
          |    session_num    INTEGER NOT NULL,
          |    PRIMARY KEY (request_id, retry_number, dau_day)
          |)
          """.trimMargin(), 0)
      // Keyed by view_request_id and day. Unlike ad_request, rev, cpm, network and creative_id are
      // NOT NULL here, while click, close and view times may stay empty.
      driver.execute(null, """
          |CREATE TABLE ad_view (
          |    ad_type             TEXT    NOT NULL,
          |    ad_placement        TEXT    NOT NULL,
          |    ad_unit_name        TEXT    NOT NULL,
          |    ad_unit_id          TEXT    NOT NULL,
          |    source              TEXT    NOT NULL,
          |    midnight_tl         INTEGER NOT NULL,
          |    impression_tl       INTEGER NOT NULL,
          |    click_tl            INTEGER,
          |    close_tl            INTEGER,
          |    request_id          TEXT    NOT NULL,
          |    view_request_id     TEXT    NOT NULL,
          |    rev                 REAL    NOT NULL,
          |    cpm                 REAL    NOT NULL,
          |    network             TEXT    NOT NULL,
          |    creative_id         TEXT    NOT NULL,
          |    game_placement      TEXT    NOT NULL,
          |    show_multiplier     REAL    NOT NULL,
          |    auto_force_close_time INTEGER NOT NULL,
          |    click_count         INTEGER NOT NULL,
          |    ad_view_time        INTEGER,
          |    dau_day             INTEGER NOT NULL,
          |    session_num         INTEGER NOT NULL,
          |    PRIMARY KEY (view_request_id, dau_day)
          |)
          """.trimMargin(), 0)
      // CHECK(id=1) with DEFAULT 1 limits the table to at most one row, so both counters live in a
      // single record.
      driver.execute(null, """
          |CREATE TABLE ads_state (
          |    id                       INTEGER PRIMARY KEY CHECK(id=1) NOT NULL DEFAULT 1,
          |    num_it_ad_placements     INTEGER NOT NULL DEFAULT 0,
          |    num_rv_ad_placements     INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // No primary key, so identical metric rows can be inserted repeatedly. The s and d columns
      // are nullable, letting each row fill only the slots it uses.
      driver.execute(null, """
          |CREATE TABLE game_metrics (
          |    metric       TEXT    NOT NULL,
          |    midnight_tl  INTEGER NOT NULL,
          |    tl           INTEGER NOT NULL,
          |    s1           TEXT,
          |    s2           TEXT,
          |    s3           TEXT,
          |    s4           TEXT,
          |    s5           TEXT,
          |    d1           REAL,
          |    d2           REAL,
          |    d3           REAL,
          |    d4           REAL,
          |    d5           REAL,
          |    d6           REAL,
          |    d7           REAL,
          |    d8           REAL,
          |    d9           REAL,
          |    d10          REAL,
          |    dau_day      INTEGER NOT NULL,
          |    session_num  INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // At most one row per session number within a day.
      driver.execute(null, """
          |CREATE TABLE session (
          |    midnight_tl   INTEGER NOT NULL,
          |    tl            INTEGER NOT NULL,
          |    session_num   INTEGER NOT NULL,
          |    session_time  INTEGER NOT NULL,
          |    dau_day       INTEGER NOT NULL,
          |    PRIMARY KEY (dau_day, session_num)
          |)
          """.trimMargin(), 0)
      // Another single-row table (id fixed to 1). Every column has a default, so inserting only
      // the id yields a complete row of zeros and empty strings.
      driver.execute(null, """
          |CREATE TABLE user_state (
          |    id                   INTEGER PRIMARY KEY CHECK(id=1) NOT NULL DEFAULT 1,
          |    is_payer             INTEGER NOT NULL DEFAULT 0,
          |    is_reinstall         INTEGER NOT NULL DEFAULT 0,
          |    country_code         TEXT    NOT NULL DEFAULT '',
          |    att_status           INTEGER NOT NULL DEFAULT 0,
          |    notifs_allowed       INTEGER NOT NULL DEFAULT 0,
          |    adjust_campaign      TEXT    NOT NULL DEFAULT '',
          |    adjust_network       TEXT    NOT NULL DEFAULT '',
          |    adjust_ad_group      TEXT    NOT NULL DEFAULT '',
          |    adjust_creative      TEXT    NOT NULL DEFAULT '',
          |    install_tl           INTEGER NOT NULL DEFAULT 0,
          |    level_num            INTEGER NOT NULL DEFAULT 0,
          |    calendar_day         INTEGER NOT NULL DEFAULT 0,
          |    session_num_lifetime INTEGER NOT NULL DEFAULT 0,
          |    session_num_of_day   INTEGER NOT NULL DEFAULT 0,
          |    cur_app_version      TEXT    NOT NULL DEFAULT '',
          |    first_app_version    TEXT    NOT NULL DEFAULT '',
          |    device_category      TEXT    NOT NULL DEFAULT '',
          |    device_ram           INTEGER NOT NULL DEFAULT 0,
          |    device_resolution    TEXT    NOT NULL DEFAULT '',
          |    num_dau_days         INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Composite indexes serve lookups that fix the leading columns. For example, ad_type = ? AND
      // source = ? AND dau_day = ? can use this index, but a filter on source alone cannot use its
      // leading column.
      driver.execute(null, "CREATE INDEX ad_request_type_source_dau_day ON ad_request(ad_type, source, dau_day)",
          0)
      driver.execute(null, "CREATE INDEX ad_request_type_source_midnight_tl ON ad_request(ad_type, source, midnight_tl)",
          0)
      driver.execute(null, "CREATE INDEX ad_view_placement_type_dau_day ON ad_view(ad_placement, ad_type, dau_day)",
          0)
      driver.execute(null, "CREATE INDEX ad_view_placement_type_midnight_tl ON ad_view(ad_placement, ad_type, midnight_tl)",
          0)
      driver.execute(null, "CREATE INDEX game_metrics_metric_dau_day ON game_metrics(metric, dau_day)", 0)
      driver.execute(null, "CREATE INDEX game_metrics_metric_midnight_tl ON game_metrics(metric, midnight_tl)",
          0)
      // Indexed on midnight_tl alone, so time-range lookups on session need no other column.
      driver.execute(null, "CREATE INDEX session_midnight_tl ON session(midnight_tl)", 0)
      // Returns the Unit result to match the synchronous QueryResult.Value contract.
      return QueryResult.Unit
    }

    // Executes no statements and invokes none of the callbacks, so whatever oldVersion and
    // newVersion are, the tables stay as they are.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
