/*
 * Parses a caret-delimited query string of exactly seven tokens (table, time range, limit, include
 * filters, exclude filters, aggregation, condition) into a HistoricQuery, checking each token
 * against the table's column whitelist and column types. parseQuery is the entry point and returns
 * null for any parse or validation failure, logging the reason. Filter tokens go through clause
 * splitting, an operator check per ColumnType, a reserved-character check and a value-shape check
 * before they are stored in insertion-ordered maps. The operator list is shared by filter
 * splitting and condition checks, so its order matters to both.
 */
package com.mirevik.common.core.historic

import com.mirevik.common.supplemental.Logger

internal object HistoricQueryParser {
    /**
     * Two-char ops come first so that ">=5" is read as ">=" and "5" rather than ">" and "=5".
     */
    private val MULTI_THEN_SINGLE_CHAR_OPS = listOf("!=", ">=", "<=", ">", "<", "=")

    internal fun parseQuery(input: String): HistoricQuery? {
        Logger.d { "[HIST-Q] HistoricQueryParser.parseQuery: entry len=${input.length}" }
        // runCatching turns any exception thrown while parsing into a warn log and a null result,
        // so callers only ever get a query or null.
        val r = runCatching { parseInternal(input) }
        val e = r.exceptionOrNull()
        if (e != null) Logger.w { "[HIST-Q] HistoricQueryParser.parseQuery: exception: $e" }
        val q = r.getOrNull() ?: run {
            Logger.d { "[HIST-Q] HistoricQueryParser.parseQuery: returned null for input" }
            null
        }
        return q
    }

    private fun parseInternal(input: String): HistoricQuery? {
        // Empty tokens are allowed and handled per field, e.g. "session^dd:7^0^^^count:*^" splits
        // into exactly seven parts.
        val parts = input.split('^')
        if (parts.size != 7) {
            log("parseQuery: split produced ${parts.size} parts (expected 7) for '$input'")
            return null
        }
        // No surrounding whitespace on any token. Checked before the table/time_range
        // whitelist so padded tokens are rejected at the whitespace stage.
        parts.forEach { p ->
            if (p != p.trim()) {
                log("parseQuery: token has surrounding whitespace in '$input'")
                return null
            }
        }
        val table = parts[0]
        val timeRange = parts[1]
        val limitToken = parts[2]
        val filtersToken = parts[3]
        val excludeToken = parts[4]
        val aggregateToken = parts[5]
        val conditionToken = parts[6]

        // Tokens match lowercase enum names, so "ad_view" is accepted and "AD_VIEW" is not.
        val tableName = TableName.entries.firstOrNull { it.toToken() == table } ?: run {
            log("parseQuery: unknown table '$table'"); return null
        }

        // This per-table map supplies both the allowed column names and their ColumnType for every
        // later check.
        val columns = COLUMN_WHITELIST[tableName] ?: run {
            log("parseQuery: COLUMN_WHITELIST missing entry for table '$table'"); return null
        }

        if (!isValidTimeRange(timeRange)) {
            log("parseQuery: invalid time_range '$timeRange'")
            return null
        }

        // The user_state table accepts only the two wildcard ranges, even though other ranges pass
        // isValidTimeRange.
        if (tableName == TableName.USER_STATE && timeRange != "dd:*" && timeRange != "cd:*") {
            log("parseQuery: user_state only accepts dd:* / cd:* (got '$timeRange')")
            return null
        }

        // A limit token of "0" means no limit and leaves limitCount at 0 and limitSort null; any
        // other token must be "count:column".
        var limitCount = 0
        var limitSort: String? = null
        if (limitToken != "0") {
            val limitParts = limitToken.split(':')
            if (limitParts.size != 2) {
                log("parseQuery: malformed limit '$limitToken'"); return null
            }
            // toIntOrNull also rejects counts beyond Int range, so an oversized count fails like a
            // non-numeric one.
            val count = limitParts[0].toIntOrNull()
            if (count == null || count <= 0) {
                log("parseQuery: limit count must be positive integer (got '${limitParts[0]}')")
                return null
            }
            val sort = limitParts[1]
            if (sort !in columns) {
                log("parseQuery: limit sort column '$sort' not in whitelist for '${tableName.toToken()}'")
                return null
            }
            limitCount = count
            limitSort = sort
        }

        // Exclude filters use the same grammar as include filters, and a null from either aborts
        // the whole parse.
        val filters = parseFilterList(filtersToken, columns) ?: return null
        val exclude = parseFilterList(excludeToken, columns) ?: return null

        if (!isValidAggregation(aggregateToken, columns)) {
            log("parseQuery: invalid aggregation '$aggregateToken' for '${tableName.toToken()}'")
            return null
        }

        if (conditionToken.isNotEmpty() && !isValidCondition(conditionToken)) {
            log("parseQuery: invalid condition '$conditionToken'")
            return null
        }

        // The table is kept as the raw token rather than the enum, and the aggregation is passed
        // through verbatim.
        return HistoricQuery(
            table = table,
            timeRange = timeRange,
            limit = limitCount,
            sortColumn = limitSort,
            preFilters = filters,
            postFilters = exclude,
            aggregation = aggregateToken,
            condition = conditionToken.ifEmpty { null },
        )
    }

    private fun TableName.toToken(): String = name.lowercase()

    private fun isValidTimeRange(t: String): Boolean {
        // Wildcards and the literal zero forms pass directly; "dd:N" and "dd:N+" need N of at
        // least 1, "dd=N" needs N above 0, so "cd:3+" passes while "dd:0" and "dd=00" fail.
        if (t == "dd:*" || t == "cd:*" || t == "dd=0" || t == "cd=0") return true
        if (!t.startsWith("dd") && !t.startsWith("cd")) return false
        val rest = t.substring(2)
        if (rest.startsWith(":")) {
            val body = rest.substring(1)
            val n = if (body.endsWith("+")) body.dropLast(1) else body
            val v = n.toIntOrNull()
            return v != null && v >= 1
        }
        if (rest.startsWith("=")) {
            val body = rest.substring(1)
            return body.toIntOrNull()?.let { it > 0 } ?: false
        }
        return false
    }

    private fun isValidAggregation(token: String, columns: Map<String, ColumnType>): Boolean {
        // Apart from "count:*", the token is "fn:column"; sum and avg need a DOUBLE column, while
        // count takes any whitelisted column.
        if (token == "count:*") return true
        val parts = token.split(':')
        if (parts.size != 2) return false
        val fn = parts[0]
        val colType = columns[parts[1]] ?: return false
        return when (fn) {
            "sum", "avg" -> colType == ColumnType.DOUBLE
            "count" -> true
            else -> false
        }
    }

    private fun isValidCondition(token: String): Boolean {
        // A condition is an operator plus a numeric literal with no column, e.g. ">=2.5"; the
        // first matching op wins.
        for (op in MULTI_THEN_SINGLE_CHAR_OPS) {
            if (token.startsWith(op)) {
                val rest = token.substring(op.length)
                return isValidNumericLiteral(rest)
            }
        }
        return false
    }

    private fun parseFilterList(
        token: String,
        columns: Map<String, ColumnType>,
    ): Map<String, String>? {
        // An empty token yields an empty map rather than null, so missing filters are valid.
        if (token.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        val occurrences = LinkedHashMap<String, Int>()
        // Clauses have no escaping, so a trailing or doubled comma gives an empty clause and fails
        // the parse.
        for (clause in token.split(',')) {
            if (clause.isEmpty()) {
                log("parseFilterList: empty clause in '$token'"); return null
            }
            val split = splitFilterClause(clause) ?: run {
                log("parseFilterList: malformed clause '$clause'"); return null
            }
            val (column, op, value) = split
            val colType = columns[column] ?: run {
                log("parseFilterList: unknown column '$column'"); return null
            }
            if (!isOpAllowedForType(op, colType)) {
                log("parseFilterList: op '$op' not allowed for column '$column' (type=$colType)")
                return null
            }
            if (value.isEmpty()) {
                log("parseFilterList: empty value for '$column$op'"); return null
            }
            // Reject reserved chars per clause: '^' and ',' would break the outer splits,
            // '=' is never allowed in a value, and '|' is only allowed with the '=' op.
            if (containsReservedChar(value, op)) {
                log("parseFilterList: reserved char in value '$value' for '$column$op'"); return null
            }
            if (!isValueShapeValidForType(value, op, colType)) {
                log("parseFilterList: invalid value '$value' for '$column' (type=$colType op='$op')")
                return null
            }
            // The value keeps its operator prefix, e.g. clause "x>=5" is stored as "x" to ">=5".
            out[nextKeyFor(column, occurrences)] = "$op$value"
        }
        return out
    }

    private fun splitFilterClause(clause: String): Triple<String, String, String>? {
        // Two-char ops (!=, >=, <=) are tried before single-char ones (>, <, =). The op must
        // not be at index 0, since the column name can't be empty. A '=' preceded by !, < or >
        // is skipped so it can't shadow a two-char op.
        for (op in MULTI_THEN_SINGLE_CHAR_OPS) {
            // Trace "a<=b": "!=" and ">=" are absent, "<=" is found at index 1, giving ("a", "<=",
            // "b").
            val idx = clause.indexOf(op)
            if (idx <= 0) continue
            if (op == "=" && idx > 0) {
                val priorChar = clause[idx - 1]
                if (priorChar == '!' || priorChar == '<' || priorChar == '>') continue
            }
            val col = clause.substring(0, idx)
            val v = clause.substring(idx + op.length)
            return Triple(col, op, v)
        }
        return null
    }

    private fun isOpAllowedForType(op: String, type: ColumnType): Boolean = when (type) {
        // DOUBLE columns accept all six operators; STRING and BOOLEAN columns accept only equality
        // and inequality.
        ColumnType.DOUBLE -> true
        ColumnType.STRING -> op == "=" || op == "!="
        ColumnType.BOOLEAN -> op == "=" || op == "!="
    }

    private fun isValueShapeValidForType(value: String, op: String, type: ColumnType): Boolean = when (type) {
        ColumnType.STRING -> true
        ColumnType.BOOLEAN -> {
            // Only with '=' may a value be a '|'-separated set such as "0|1"; other ops take a
            // single value.
            val tokens = if (op == "=") value.split('|') else listOf(value)
            tokens.isEmpty() || tokens.all { it == "0" || it == "1" }
        }
        ColumnType.DOUBLE -> {
            val tokens = if (op == "=") value.split('|') else listOf(value)
            tokens.isEmpty() || tokens.all { isValidNumericLiteral(it) }
        }
    }

    private fun containsReservedChar(value: String, op: String): Boolean {
        if ('^' in value) return true
        if (',' in value) return true
        if ('=' in value) return true
        if (op != "=" && '|' in value) return true
        return false
    }

    private fun nextKeyFor(column: String, occurrences: MutableMap<String, Int>): String {
        val n = occurrences[column] ?: 0
        occurrences[column] = n + 1
        // The first use of a column keeps its bare name and repeats get suffixes, so "x>1,x<5"
        // yields keys "x" and "x#1".
        return if (n == 0) column else "$column#$n"
    }

    /**
     * Validation failures log at debug level, unlike the warn-level exception log in parseQuery.
     */
    private fun log(msg: String) = Logger.d { "HistoricQueryParser: $msg" }

    /**
     * Strict non-negative decimal: digits, optionally followed by '.' and at least one digit.
     * `80.` and `80.0.1` are rejected. Leading zeros in the integer part are accepted (`001`).
     * No exponents, no signs, no thousands separators, no hex, no leading '.'.
     */
    private fun isValidNumericLiteral(s: String): Boolean {
        if (s.isEmpty()) return false
        var i = 0
        if (i >= s.length || !s[i].isDigit()) return false
        while (i < s.length && s[i].isDigit()) i++
        if (i == s.length) return true  // integer-only
        if (s[i] != '.') return false  // unexpected trailing char
        // Trace "12.5": the integer loop stops at '.', this skips it, one fraction digit reaches
        // the end and returns true; "12.5x" stops at 'x' and fails.
        i++
        if (i >= s.length || !s[i].isDigit()) return false  // no fraction digit or trailing '.'
        while (i < s.length && s[i].isDigit()) i++
        return i == s.length
    }

}
