package com.mirevik.common.core.historic.migrations

/**
 * One declarative schema migration. Migrations are applied in declaration
 * order; each one is idempotent ("if not present, add it").
 */
sealed class Migration {
    /**
     * Add a new table. [ddl] is the full `CREATE TABLE IF NOT EXISTS name (...)`
     * statement.
     */
    data class AddTable(val table: String, val ddl: String) : Migration()

    /**
     * Add a new column to an existing table. [definition] is the SQLite column
     * type and any default clause, appended after the column name in
     * `ALTER TABLE ... ADD COLUMN`.
     */
    data class AddColumn(
        val table: String,
        val column: String,
        val definition: String,
    ) : Migration()
}
