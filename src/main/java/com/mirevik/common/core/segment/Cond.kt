package com.mirevik.common.core.segment

import com.mirevik.common.core.historic.HistoricQuery
import com.mirevik.common.core.historic.HistoricQueryParser
import kotlinx.serialization.Serializable

@Serializable
data class Cond(
    val q: String,
) {
    /**
     * Parsed once on first access; synchronized so concurrent readers share one result. Null when
     * [q] fails to parse.
     */
    internal val parsed: HistoricQuery? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HistoricQueryParser.parseQuery(q)
    }
}
