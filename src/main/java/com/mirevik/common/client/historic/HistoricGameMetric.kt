package com.mirevik.common.client.historic

/**
 * One typed game metric; HistoricDataClient serializes it to the compact `name^s1..s5^d1..d10` form.
 */
data class HistoricGameMetric(
    val name: String,
    val s1: String? = null,
    val s2: String? = null,
    val s3: String? = null,
    val s4: String? = null,
    val s5: String? = null,
    val d1: Double? = null,
    val d2: Double? = null,
    val d3: Double? = null,
    val d4: Double? = null,
    val d5: Double? = null,
    val d6: Double? = null,
    val d7: Double? = null,
    val d8: Double? = null,
    val d9: Double? = null,
    val d10: Double? = null,
)
