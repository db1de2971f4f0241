package com.mirevik.common.core.historic

/**
 * Declaration of a COUNT / SUM / AVG query aggregation.
 */
public sealed class Aggregation {
    public data object Count : Aggregation()
    /**
     * Sum and Avg name the column to aggregate; Count takes none.
     */
    public data class Sum(public val column: String) : Aggregation()
    public data class Avg(public val column: String) : Aggregation()
}
