package com.mirevik.common.core.historic.migrations

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog

object SchemaMigrationRunner {

    /**
     * Apply every declared [Migration] idempotently in declaration order.
     *
     * Each entry is checked against `sqlite_master` (or `PRAGMA table_info`) before
     * applying.
     */
    internal fun run(driver: SqlDriver, migrations: List<Migration>) {
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] SchemaMigrationRunner.run: entry, ${migrations.size} migrations declared")
        var applied = 0
        var noOp = 0
        // Order matters: an AddColumn must come after the AddTable for its table, since ALTER
        // TABLE on a missing table fails.
        for (m in migrations) {
            // The when is exhaustive over the sealed Migration, so a new subtype will not compile
            // until it gets a branch here.
            when (m) {
                is Migration.AddTable -> {
                    // The DDL already says IF NOT EXISTS; checking first is what keeps the applied
                    // and noOp counts accurate.
                    if (!tableExists(driver, m.table)) {
                        driver.execute(identifier = null, sql = m.ddl, parameters = 0)
                        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] SchemaMigrationRunner.run: AddTable ${m.table} applied")
                        applied++
                    } else {
                        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] SchemaMigrationRunner.run: AddTable ${m.table} no-op (already present)")
                        noOp++
                    }
                }
                is Migration.AddColumn -> {
                    // SQLite's ADD COLUMN has no IF NOT EXISTS, so this check lets a re-run skip
                    // the column instead of failing on a duplicate name.
                    if (!columnExists(driver, m.table, m.column)) {
                        // Names are interpolated, not bound: AddColumn("session", "x", "INTEGER
                        // NOT NULL DEFAULT 0") gives "ALTER TABLE session ADD COLUMN x INTEGER NOT
                        // NULL DEFAULT 0".
                        val sql = "ALTER TABLE ${m.table} ADD COLUMN ${m.column} ${m.definition}"
                        driver.execute(identifier = null, sql = sql, parameters = 0)
                        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] SchemaMigrationRunner.run: AddColumn ${m.table}.${m.column} applied")
                        applied++
                    } else {
                        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] SchemaMigrationRunner.run: AddColumn ${m.table}.${m.column} no-op (already present)")
                        noOp++
                    }
                }
            }
        }
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] SchemaMigrationRunner.run: complete, $applied applied, $noOp no-op")
    }

    /**
     * Binds the name as parameter 0; the mapper returns true as soon as the cursor yields any row.
     */
    private fun tableExists(driver: SqlDriver, name: String): Boolean {
        val result = driver.executeQuery(
            identifier = null,
            sql = "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
            mapper = { cursor ->
                if (cursor.next().value) QueryResult.Value(true) else QueryResult.Value(false)
            },
            parameters = 1,
            binders = { bindString(0, name) },
        )
        return result.value
    }

    private fun columnExists(driver: SqlDriver, table: String, column: String): Boolean {
        // PRAGMA table_info returns one row per column; column 1 holds the column name.
        val result = driver.executeQuery(
            identifier = null,
            sql = "PRAGMA table_info($table)",
            mapper = { cursor ->
                var found = false
                while (cursor.next().value) {
                    // Exact, case-sensitive match; the loop reads every row instead of stopping at
                    // the first hit.
                    if (cursor.getString(1) == column) found = true
                }
                QueryResult.Value(found)
            },
            parameters = 0,
            binders = null,
        )
        return result.value
    }
}
