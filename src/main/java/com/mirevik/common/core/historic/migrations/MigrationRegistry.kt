/*
 * Declares the fixed, ordered list of migrations that builds the historic analytics schema. It
 * holds six AddTable entries: ad_request, ad_view, ads_state, game_metrics, session and
 * user_state. Each DDL uses CREATE TABLE IF NOT EXISTS, so running it again does nothing even
 * apart from any existence check. SchemaMigrationRunner.run walks a list like this in order and
 * creates a table only when sqlite_master does not already name it.
 */
package com.mirevik.common.core.historic.migrations

/**
 * Append-only registry of schema migrations, applied in declaration order by
 * [SchemaMigrationRunner].
 */
object MigrationRegistry {
    /**
     * The runner skips an AddTable when its table already exists, so editing the DDL of an entry
     * here never changes a table already on disk; a new column has to be appended as an AddColumn
     * placed after its table's AddTable. Keys: ad_request rows are unique per (request_id,
     * retry_number, dau_day), so each retry of a request gets its own row; ad_view per
     * (view_request_id, dau_day); session per (dau_day, session_num). game_metrics has no key, so
     * duplicate rows are accepted. ads_state and user_state pin id to 1 through CHECK(id=1), so
     * each holds at most one row.
     */
    internal val all: List<Migration> = listOf(
        Migration.AddTable(
            table = "ad_request",
            ddl = """
                CREATE TABLE IF NOT EXISTS ad_request (
                    ad_type        TEXT    NOT NULL,
                    ad_unit_name   TEXT    NOT NULL,
                    ad_unit_id     TEXT    NOT NULL,
                    source         TEXT    NOT NULL,
                    midnight_tl    INTEGER NOT NULL,
                    request_tl     INTEGER NOT NULL,
                    load_tl        INTEGER,
                    request_id     TEXT    NOT NULL,
                    retry_number   INTEGER NOT NULL,
                    load_bucket    TEXT    NOT NULL,
                    floor          REAL    NOT NULL,
                    ceil           REAL    NOT NULL,
                    fm1            REAL    NOT NULL,
                    fm2            REAL    NOT NULL,
                    loaded         INTEGER,
                    rev            REAL,
                    cpm            REAL,
                    network        TEXT,
                    creative_id    TEXT,
                    latency        INTEGER,
                    dau_day        INTEGER NOT NULL,
                    session_num    INTEGER NOT NULL,
                    PRIMARY KEY (request_id, retry_number, dau_day)
                )
            """.trimIndent(),
        ),
        Migration.AddTable(
            table = "ad_view",
            ddl = """
                CREATE TABLE IF NOT EXISTS ad_view (
                    ad_type             TEXT    NOT NULL,
                    ad_placement        TEXT    NOT NULL,
                    ad_unit_name        TEXT    NOT NULL,
                    ad_unit_id          TEXT    NOT NULL,
                    source              TEXT    NOT NULL,
                    midnight_tl         INTEGER NOT NULL,
                    impression_tl       INTEGER NOT NULL,
                    click_tl            INTEGER,
                    close_tl            INTEGER,
                    request_id          TEXT    NOT NULL,
                    view_request_id     TEXT    NOT NULL,
                    rev                 REAL    NOT NULL,
                    cpm                 REAL    NOT NULL,
                    network             TEXT    NOT NULL,
                    creative_id         TEXT    NOT NULL,
                    game_placement      TEXT    NOT NULL,
                    show_multiplier     REAL    NOT NULL,
                    auto_force_close_time INTEGER NOT NULL,
                    click_count         INTEGER NOT NULL,
                    ad_view_time        INTEGER,
                    dau_day             INTEGER NOT NULL,
                    session_num         INTEGER NOT NULL,
                    PRIMARY KEY (view_request_id, dau_day)
                )
            """.trimIndent(),
        ),
        Migration.AddTable(
            table = "ads_state",
            ddl = """
                CREATE TABLE IF NOT EXISTS ads_state (
                    id                       INTEGER PRIMARY KEY CHECK(id=1) NOT NULL DEFAULT 1,
                    num_it_ad_placements     INTEGER NOT NULL DEFAULT 0,
                    num_rv_ad_placements     INTEGER NOT NULL DEFAULT 0
                )
            """.trimIndent(),
        ),
        Migration.AddTable(
            table = "game_metrics",
            ddl = """
                CREATE TABLE IF NOT EXISTS game_metrics (
                    metric       TEXT    NOT NULL,
                    midnight_tl  INTEGER NOT NULL,
                    tl           INTEGER NOT NULL,
                    s1           TEXT,
                    s2           TEXT,
                    s3           TEXT,
                    s4           TEXT,
                    s5           TEXT,
                    d1           REAL,
                    d2           REAL,
                    d3           REAL,
                    d4           REAL,
                    d5           REAL,
                    d6           REAL,
                    d7           REAL,
                    d8           REAL,
                    d9           REAL,
                    d10          REAL,
                    dau_day      INTEGER NOT NULL,
                    session_num  INTEGER NOT NULL
                )
            """.trimIndent(),
        ),
        Migration.AddTable(
            table = "session",
            ddl = """
                CREATE TABLE IF NOT EXISTS session (
                    midnight_tl   INTEGER NOT NULL,
                    tl            INTEGER NOT NULL,
                    session_num   INTEGER NOT NULL,
                    session_time  INTEGER NOT NULL,
                    dau_day       INTEGER NOT NULL,
                    PRIMARY KEY (dau_day, session_num)
                )
            """.trimIndent(),
        ),
        // Single-row user_state table.
        Migration.AddTable(
            table = "user_state",
            ddl = """
                CREATE TABLE IF NOT EXISTS user_state (
                    id                   INTEGER PRIMARY KEY CHECK(id=1) NOT NULL DEFAULT 1,
                    is_payer             INTEGER NOT NULL DEFAULT 0,
                    is_reinstall         INTEGER NOT NULL DEFAULT 0,
                    country_code         TEXT    NOT NULL DEFAULT '',
                    att_status           INTEGER NOT NULL DEFAULT 0,
                    notifs_allowed       INTEGER NOT NULL DEFAULT 0,
                    adjust_campaign      TEXT    NOT NULL DEFAULT '',
                    adjust_network       TEXT    NOT NULL DEFAULT '',
                    adjust_ad_group      TEXT    NOT NULL DEFAULT '',
                    adjust_creative      TEXT    NOT NULL DEFAULT '',
                    install_tl           INTEGER NOT NULL DEFAULT 0,
                    level_num            INTEGER NOT NULL DEFAULT 0,
                    calendar_day         INTEGER NOT NULL DEFAULT 0,
                    session_num_lifetime INTEGER NOT NULL DEFAULT 0,
                    session_num_of_day   INTEGER NOT NULL DEFAULT 0,
                    cur_app_version      TEXT    NOT NULL DEFAULT '',
                    first_app_version    TEXT    NOT NULL DEFAULT '',
                    device_category      TEXT    NOT NULL DEFAULT '',
                    device_ram           INTEGER NOT NULL DEFAULT 0,
                    device_resolution    TEXT    NOT NULL DEFAULT '',
                    num_dau_days         INTEGER NOT NULL DEFAULT 0
                )
            """.trimIndent(),
        ),
    )
}
