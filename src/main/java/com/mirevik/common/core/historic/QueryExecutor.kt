/*
 * Turns a HistoricQuery into one parameterised SQLite aggregate query and returns its single
 * numeric result. executeRawSql wraps executeInternal, which resolves the table and its column
 * whitelist. It then has plan validate the aggregation, filters, sort column and time range,
 * appending SQL text to a StringBuilder and bound values to a list in placeholder order.
 * executeRaw binds that list by position through the SqlDriver and reads column 0 of the first
 * row. Validation failures and exceptions both surface as null, and applyCondition separately
 * filters a returned number against a textual comparison.
 */
package com.mirevik.common.core.historic

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.SessionManager

/**
 * Executes a [HistoricQuery] against the local historic database.
 *
 * Every identifier (table, filter columns, aggregation column, sort column) is validated
 * against the per-table column whitelist, and every user-supplied value is bound as a
 * parameter.
 *
 * On any plan / validation failure the executor logs and returns null.
 */
object QueryExecutor {

    /**
     * Used by splitOpValue, which takes the first symbol that prefixes the encoding, so
     * two-character symbols come first and "=" comes last; "<=5" therefore decodes as LTE with
     * value "5", not LT with value "=5".
     */
    private val OP_SYMBOLS = listOf(
        "!=" to FilterOp.NEQ,
        ">=" to FilterOp.GTE,
        "<=" to FilterOp.LTE,
        ">" to FilterOp.GT,
        "<" to FilterOp.LT,
        "=" to FilterOp.EQ,
    )

    /**
     * Same multi-character-first order as OP_SYMBOLS, but used by applyCondition on plain symbols
     * rather than FilterOp values.
     */
    private val CONDITION_OPS_MULTI_FIRST = listOf("!=", ">=", "<=", ">", "<", "=")

    internal suspend fun executeRawSql(query: HistoricQuery): Double? {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-Q] QueryExecutor.executeRawSql: entry table=${query.table} timeRange=${query.timeRange} aggregation=${query.aggregation} preFilters=${query.preFilters.size} postFilters=${query.postFilters.size}")
        }
        // Any exception thrown while planning or querying becomes a null result; this log line is
        // written even when Util.shouldLog() is false.
        val result = runCatching { executeInternal(query) }.getOrElse { e ->
            platformLog("MireVikSDK: Kmp: [HIST-Q] QueryExecutor.executeRawSql: exception: $e")
            null
        }
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-Q] QueryExecutor.executeRawSql: result=$result")
        }
        return result
    }

    /**
     * Client-side HAVING. Returns [raw] iff `raw CONDITION` evaluates true. Returns null
     * when [raw] is null OR when the condition is false. A null [condition] passes [raw]
     * through.
     *
     * Operator parse order matters: `<=`, `>=`, `!=` must be checked before the
     * single-char variants so a condition like `>=100` is read as GTE rather than as
     * `>` followed by the literal `=100`. Unknown operator → no comparison → null.
     */
    internal fun applyCondition(raw: Double?, condition: String?): Double? {
        if (raw == null) return null
        if (condition == null) return raw
        for (op in CONDITION_OPS_MULTI_FIRST) {
            if (condition.startsWith(op)) {
                // The first matching operator decides the outcome, so a non-numeric right-hand
                // side such as ">=abc" returns null instead of trying a shorter operator;
                // whitespace is trimmed, so ">= 100" compares against 100.0.
                val rhs = condition.substring(op.length).trim().toDoubleOrNull() ?: return null
                val result = when (op) {
                    "!=" -> raw != rhs
                    ">" -> raw > rhs
                    "<" -> raw < rhs
                    "=" -> raw == rhs
                    ">=" -> raw >= rhs
                    "<=" -> raw <= rhs
                    else -> false
                }
                return if (result) raw else null
            }
        }
        // No recognised operator → defensive null (don't pass through).
        return null
    }

    // ---- Plan ---------------------------------------------------------------

    private suspend fun executeInternal(query: HistoricQuery): Double? {
        // The match is against the lower-cased enum name, so query.table must already be lower
        // case; plan later appends query.table verbatim into the SQL, and only names that matched
        // here reach it.
        val table = TableName.entries.firstOrNull { it.name.lowercase() == query.table }
            ?: run {
                log("executeRawSql: unknown table '${query.table}'")
                return null
            }
        // A table with no whitelist entry yields null without a log line.
        val columns = COLUMN_WHITELIST[table] ?: return null

        val sql = StringBuilder()
        // plan appends values here in the same order as their ? placeholders appear in sql, and
        // executeRaw binds them by index, so the two must stay in step.
        val params = mutableListOf<BoundParam>()

        if (!plan(query, columns, sql, params)) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [HIST-Q] QueryExecutor.executeInternal: plan() returned false")
            }
            return null
        }

        val sqlStr = sql.toString()
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-Q] QueryExecutor.executeInternal: SQL built len=${sqlStr.length} params=${params.size} sql=${sqlStr.take(300)}")
        }
        return HistoricDatabaseManager.runDb {
            executeRaw(HistoricDatabaseManager.driver, sqlStr, params)
        }
    }

    /**
     * Validation runs fully before any SQL text is appended, so a false return leaves sql
     * untouched apart from time-range params; bound values are added in text order: time range,
     * then pre-filters, then post-filters.
     */
    private fun plan(
        query: HistoricQuery,
        columns: Map<String, ColumnType>,
        sql: StringBuilder,
        params: MutableList<BoundParam>,
    ): Boolean {
        val aggregation = parseAggregation(query.aggregation, columns) ?: run {
            log("plan: invalid aggregation '${query.aggregation}'")
            return false
        }
        // An empty filter map decodes to an empty list; a null from either decode aborts the whole
        // plan.
        val pres = decodeFilters(query.preFilters, columns) ?: return false
        val posts = decodeFilters(query.postFilters, columns) ?: return false
        val sortCol = query.sortColumn
        // The sort column is appended verbatim after ORDER BY, so it must be a whitelisted column
        // name.
        if (sortCol != null && !columns.containsKey(sortCol)) {
            log("plan: sort column '$sortCol' not in whitelist")
            return false
        }

        // An empty string means no time bound and adds no parameters; null means the token was not
        // understood.
        val timeClause = buildTimeRangeClause(query.timeRange, params)
            ?: run {
                log("plan: invalid time_range '${query.timeRange}'")
                return false
            }

        val aggExpr = renderAggregation(aggregation)
        val whereParts = buildList {
            if (timeClause.isNotEmpty()) add(timeClause)
            pres.forEach { add(renderFilter(it, columns, params)) }
        }
        val postWpars = posts.map { renderFilter(it, columns, params) }

        // A positive limit is ignored without a sort column, and a sort column is ignored when
        // limit is zero or negative.
        val hasSortLimit = query.limit > 0 && sortCol != null
        val hasPost = postWpars.isNotEmpty()

        // Four shapes: plain aggregate; aggregate over the top limit rows by sortCol; the same
        // subquery with post-filters applied after the limit; or, without a limit, post-filters
        // simply AND-ed with the pre-filters.
        when {
            !hasSortLimit && !hasPost -> {
                sql.append("SELECT ").append(aggExpr).append(" FROM ").append(query.table)
                if (whereParts.isNotEmpty()) {
                    sql.append(" WHERE ").append(whereParts.joinToString(" AND "))
                }
            }

            hasSortLimit && !hasPost -> {
                sql.append("SELECT ").append(aggExpr).append(" FROM (")
                sql.append("SELECT * FROM ").append(query.table)
                if (whereParts.isNotEmpty()) {
                    sql.append(" WHERE ").append(whereParts.joinToString(" AND "))
                }
                sql.append(" ORDER BY ").append(sortCol).append(" DESC")
                sql.append(" LIMIT ").append(query.limit)
                sql.append(")")
            }

            // Example with pre {a: "=1"}, post {b: ">2"}, sort s, limit 10: SELECT agg FROM
            // (SELECT * FROM t WHERE a = ? ORDER BY s DESC LIMIT 10) WHERE b > ?, so b is tested
            // only among the ten largest s rows.
            hasSortLimit && hasPost -> {
                sql.append("SELECT ").append(aggExpr).append(" FROM (")
                sql.append("SELECT * FROM ").append(query.table)
                if (whereParts.isNotEmpty()) {
                    sql.append(" WHERE ").append(whereParts.joinToString(" AND "))
                }
                sql.append(" ORDER BY ").append(sortCol).append(" DESC")
                sql.append(" LIMIT ").append(query.limit)
                sql.append(") WHERE ").append(postWpars.joinToString(" AND "))
            }

            else -> {
                // post + no-limit
                sql.append("SELECT ").append(aggExpr).append(" FROM ").append(query.table)
                // Without a limit, pre- and post-filters have the same effect, so they share one
                // WHERE clause.
                val all = whereParts + postWpars
                if (all.isNotEmpty()) {
                    sql.append(" WHERE ").append(all.joinToString(" AND "))
                }
            }
        }
        return true
    }

    // ---- Aggregation --------------------------------------------------------

    data class CountColumn(val column: String) : Aggregation()

    /**
     * Accepts "count:*" or "kind:column" with a whitelisted column; "count" works on any column
     * type, while "sum" and "avg" need a DOUBLE column. "count:a:b" splits into three parts and is
     * rejected.
     */
    private fun parseAggregation(
        token: String,
        columns: Map<String, ColumnType>,
    ): Aggregation? {
        if (token == "count:*") return Aggregation.Count
        val parts = token.split(':')
        if (parts.size != 2) return null
        val (kind, column) = parts
        val type = columns[column] ?: return null
        return when (kind) {
            "count" -> CountColumn(column)
            "sum" -> if (type == ColumnType.DOUBLE) Aggregation.Sum(column) else null
            "avg" -> if (type == ColumnType.DOUBLE) Aggregation.Avg(column) else null
            else -> null
        }
    }

    /**
     * COUNT(column) counts only non-NULL values; SUM and AVG cast to REAL so stored text or
     * integers aggregate as floating point, and both yield NULL over zero rows.
     */
    private fun renderAggregation(agg: Aggregation): String = when (agg) {
        is Aggregation.Count -> "COUNT(*)"
        is CountColumn -> "COUNT(${agg.column})"
        is Aggregation.Sum -> "SUM(CAST(${agg.column} AS REAL))"
        is Aggregation.Avg -> "AVG(CAST(${agg.column} AS REAL))"
    }

    // ---- Filters ------------------------------------------------------------

    private fun decodeFilters(
        map: Map<String, String>,
        columns: Map<String, ColumnType>,
    ): List<Filter>? {
        // The column is the key text before '#', so one column can carry several filters under
        // keys such as "x#1" and "x#2", for example a lower and an upper bound; since map is
        // inline, the return null below exits decodeFilters itself.
        val out = map.map { (key, encoded) ->
            val column = key.substringBefore('#')
            if (!columns.containsKey(column)) {
                log("decodeFilters: column '$column' not in whitelist")
                return null
            }
            // Split encoded into op + value
            val (op, value) = splitOpValue(encoded)
                ?: run {
                    log("decodeFilters: malformed filter encoding '$encoded' for '$column'")
                    return null
                }
            // Only EQ with a '|' becomes IN: "=a|b|" gives IN (a, b) with empty pieces dropped,
            // "=|" gives an empty list, and "!=a|b" stays a single comparison against the literal
            // "a|b".
            if (op == FilterOp.EQ && value.contains('|')) {
                Filter.In(column, value.split('|').filter { it.isNotEmpty() })
            } else {
                Filter.Compare(column, op, value)
            }
        }
        return out
    }

    /**
     * Returns null for an encoding with no known operator prefix or with nothing after the
     * operator, such as ">=".
     */
    private fun splitOpValue(encoded: String): Pair<FilterOp, String>? {
        for ((sym, op) in OP_SYMBOLS) {
            if (encoded.startsWith(sym)) {
                val value = encoded.substring(sym.length)
                if (value.isEmpty()) return null
                return op to value
            }
        }
        return null
    }

    private fun renderFilter(
        filter: Filter,
        columns: Map<String, ColumnType>,
        params: MutableList<BoundParam>,
    ): String = when (filter) {
        is Filter.Compare -> renderCompare(filter, columns, params)
        is Filter.In -> renderIn(filter, columns, params)
    }

    private fun renderCompare(
        filter: Filter.Compare,
        columns: Map<String, ColumnType>,
        params: MutableList<BoundParam>,
    ): String {
        val type = columns[filter.column] ?: return "1 = 0" // unreachable; defensive
        // Example: a DOUBLE column x with ">=10" renders "x >= CAST(? AS REAL)" and binds "10",
        // while "=10" on the same column renders "x = ?".
        val opToken = when (filter.op) {
            FilterOp.EQ -> "="
            FilterOp.NEQ -> "!="
            FilterOp.GT -> ">"
            FilterOp.LT -> "<"
            FilterOp.GTE -> ">="
            FilterOp.LTE -> "<="
        }
        // Values always bind as String. Ordering ops on a DOUBLE column cast the bound
        // value to REAL so the comparison is numeric; everything else (String columns,
        // EQ/NEQ on any type) compares the bound value as is.
        val numericCompare = filter.op == FilterOp.GT || filter.op == FilterOp.LT ||
            filter.op == FilterOp.GTE || filter.op == FilterOp.LTE
        return if (numericCompare && type == ColumnType.DOUBLE) {
            params.add(BoundParam.Str(filter.value))
            "${filter.column} $opToken CAST(? AS REAL)"
        } else {
            params.add(BoundParam.Str(filter.value))
            "${filter.column} $opToken ?"
        }
    }

    private fun renderIn(
        filter: Filter.In,
        columns: Map<String, ColumnType>,
        params: MutableList<BoundParam>,
    ): String {
        // An IN with no values becomes an always-false predicate, so the aggregate sees no rows:
        // COUNT returns 0 and SUM or AVG return NULL.
        if (filter.values.isEmpty()) return "1 = 0"
        val placeholders = filter.values.joinToString(",") { "?" }
        // One bound value per placeholder, in list order, so IN (?,?) with ["a","b"] binds "a"
        // then "b".
        filter.values.forEach { params.add(BoundParam.Str(it)) }
        // Values always bind as String, SQLite coerces.
        return filter.column + " IN (" + placeholders + ")"
    }

    // ---- Time-range ---------------------------------------------------------

    /**
     * Returns a WHERE-fragment for the time-range, or null when the input doesn't
     * match any supported grammar. Returns "" (empty) when no time clause is needed.
     */
    private fun buildTimeRangeClause(token: String, params: MutableList<BoundParam>): String? {
        // "dd:*" and "cd:*" mean all time and add no clause.
        if (token == "dd:*" || token == "cd:*") return ""

        // The "cd" forms compare midnight_tl against the platform midnight timestamp in steps of
        // 86,400 per day; the "dd" forms compare dau_day against the session day counter in steps
        // of 1.
        val isDay = token.startsWith("cd")
        val isDauDay = token.startsWith("dd")
        if (!isDay && !isDauDay) return null

        val suffix = token.substring(2)
        val now = if (isDay) CoroutineManager.platform.midnightTimestamp else SessionManager.dauDay.toLong()
        val col = if (isDay) "midnight_tl" else "dau_day"

        return when {
            // Exact day: "cd=1" binds midnight minus 86,400, "cd=0" binds today's midnight;
            // negative or non-integer n is rejected.
            suffix.startsWith("=") -> {
                val rest = suffix.substring(1)
                val n = rest.toIntOrNull() ?: return null
                if (n < 0) return null
                // n is an Int but 86_400L is a Long, so the product is computed in Long.
                val delta = if (isDay) n * 86_400L else n.toLong()
                val target = now - delta
                params.add(BoundParam.Long(target))
                "$col = ?"
            }

            // Window: "dd:7" with dauDay 100 gives dau_day >= 93 AND dau_day < 100, excluding the
            // current day; "dd:7+" gives dau_day >= 93, including it. n must be at least 1.
            suffix.startsWith(":") -> {
                val rest = suffix.substring(1)
                val openEnded = rest.endsWith("+")
                val numberPart = if (openEnded) rest.dropLast(1) else rest
                val n = numberPart.toIntOrNull() ?: return null
                if (n < 1) return null
                val delta = if (isDay) n * 86_400L else n.toLong()
                val start = now - delta
                if (openEnded) {
                    params.add(BoundParam.Long(start))
                    "$col >= ?"
                } else {
                    // start is added before now to match the order of the two placeholders.
                    params.add(BoundParam.Long(start))
                    params.add(BoundParam.Long(now))
                    "$col >= ? AND $col < ?"
                }
            }

            else -> null
        }
    }

    // ---- Execution ----------------------------------------------------------

    private fun executeRaw(driver: SqlDriver, sql: String, params: List<BoundParam>): Double? {
        // Reads only column 0 of the first row, trying getDouble and falling back to getLong; with
        // no row the result is null.
        val result = driver.executeQuery(
            identifier = null,
            sql = sql,
            mapper = { cursor ->
                val hasRow = cursor.next().let { it is QueryResult.Value && it.value }
                val value = if (!hasRow) null else cursor.getDouble(0) ?: cursor.getLong(0)?.toDouble()
                QueryResult.Value(value)
            },
            parameters = params.size,
            binders = if (params.isEmpty()) null else {
                {
                    // SqlDriver binder indexes start at 0, matching forEachIndexed, and the params
                    // list order decides which ? each value fills.
                    params.forEachIndexed { idx, p ->
                        when (p) {
                            is BoundParam.Str -> bindString(idx, p.value)
                            is BoundParam.Long -> bindLong(idx, p.value)
                            is BoundParam.Dbl -> bindDouble(idx, p.value)
                        }
                    }
                }
            },
        )
        // A result that is not an immediate QueryResult.Value yields null.
        return (result as? QueryResult.Value)?.value
    }

    // ---- Helpers ------------------------------------------------------------

    private sealed class BoundParam {
        data class Str(val value: String) : BoundParam()
        /**
         * This nested class is named Long, so its field spells out kotlin.Long to refer to the
         * built-in type.
         */
        data class Long(val value: kotlin.Long) : BoundParam()
        @Suppress("unused")
        data class Dbl(val value: Double) : BoundParam()
    }

    /**
     * Messages here are written only when Util.shouldLog() is true.
     */
    private fun log(msg: String) {
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: QueryExecutor: $msg")
    }
}
