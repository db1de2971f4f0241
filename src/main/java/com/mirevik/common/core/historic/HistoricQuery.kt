/*
 * Immutable data holder for query settings; equality, hashing and copy come from being a data
 * class.
 */
package com.mirevik.common.core.historic

/**
 * Only table, timeRange and aggregation lack defaults, so every caller must supply them.
 */
data class HistoricQuery(
    val table: String,
    val timeRange: String,
    val limit: Int = 0,
    val sortColumn: String? = null,
    val preFilters: Map<String, String> = emptyMap(),
    val postFilters: Map<String, String> = emptyMap(),
    val aggregation: String,
    val condition: String? = null
)
