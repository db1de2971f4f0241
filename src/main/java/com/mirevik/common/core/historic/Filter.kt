package com.mirevik.common.core.historic

/**
 * Canonicalized filter conditional for a query. Two variants:
 *   - [Compare]: single-value comparison — column op value.
 *   - [In]: IN-list match — column IN (values...).
 */
public sealed class Filter {
    public data class Compare(
        public val column: String,
        public val op: FilterOp,
        public val value: String,
    ) : Filter()

    /**
     * Values stay strings like Compare.value; nothing here rejects an empty or duplicate list.
     */
    public data class In(
        public val column: String,
        public val values: List<String>,
    ) : Filter()
}
