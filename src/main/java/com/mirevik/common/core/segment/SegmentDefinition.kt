package com.mirevik.common.core.segment

import com.mirevik.common.core.historic.HistoricQuery
import com.mirevik.common.core.historic.HistoricQueryParser
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A segment definition. The discriminator is `t` with three values:
 * `code`, `formula`, and `query`. Every definition carries an `ev`
 * (evaluation moment) and a `v` (value type).
 *
 * `ev` and `v` are stored as plain strings rather than enums.
 */
@Serializable
@JsonClassDiscriminator("t")
sealed class SegmentDefinition {
    /** Evaluation moment. */
    abstract val ev: String

    /** Value type. */
    abstract val v: String

    /**
     * Custom code segment, identified by [id].
     *
     * @property cond optional boolean gate whose `p` placeholders are substituted.
     * @property p optional placeholder substitution map.
     */
    @Serializable
    @SerialName("code")
    data class Code(
        override val ev: String,
        override val v: String,
        val id: String,
        val cond: String? = null,
        val p: Map<String, String>? = null,
        val ep: String? = null,
    ) : SegmentDefinition() {
        /**
         * The gate expression with params substituted once and cached. Being a
         * delegated property, it is not part of the serialized form.
         */
        internal val resolvedCond: String? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // A missing cond stays null and skips substitution. A missing p means no placeholders
            // are replaced. Concurrent first readers share one result.
            cond?.let { ParamSubstitutor.applyParamSubstitution(it, p ?: emptyMap()) }
        }
    }

    /**
     * Formula segment: computes a value from historic-query steps.
     *
     * @property qs named step definitions, each a historic query string.
     * @property f the formula referencing the `qs` step names.
     * @property cond optional boolean gate whose `p` placeholders are substituted.
     * @property p optional placeholder substitution map.
     */
    @Serializable
    @SerialName("formula")
    data class Formula(
        override val ev: String,
        override val v: String,
        val qs: Map<String, String> = emptyMap(),
        val f: String,
        val cond: String? = null,
        val p: Map<String, String>? = null,
    ) : SegmentDefinition() {
        /**
         * The compiled formula from [FormulaEvaluator], built once per definition
         * and cached. Being a delegated property, it is not part of the serialized
         * form.
         */
        internal val compiled: FormulaEvaluator.CompiledFormula by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // A compile error shows up on first access rather than during deserialization. The
            // same p map is used here and for the gate. With no p, placeholders are left as
            // written.
            FormulaEvaluator.compile(f, p ?: emptyMap()) ?: error("formula failed to compile: $f")
        }

        /**
         * The gate expression with params substituted once and cached. Being a
         * delegated property, it is not part of the serialized form.
         */
        internal val resolvedCond: String? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // The same gate rule as Code applies: null stays null and an absent p means no
            // replacements.
            cond?.let { ParamSubstitutor.applyParamSubstitution(it, p ?: emptyMap()) }
        }

        /**
         * [qs] pre-parsed into [HistoricQuery] trees, one entry per step name,
         * built once per definition and cached (see [compiled]).
         */
        internal val parsedQs: Map<String, HistoricQuery> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // mapValues keeps every step name and the order of qs, so an empty qs gives an empty
            // map. If any one step fails to parse, the whole property throws on access, and the
            // parse is retried on the next access.
            qs.mapValues { HistoricQueryParser.parseQuery(it.value) ?: error("qs.${it.key} failed to parse") }
        }
    }

    /**
     * Query segment built from a list of condition blocks.
     *
     * @property conds condition blocks.
     */
    @Serializable
    @SerialName("query")
    data class Query(
        override val ev: String,
        override val v: String,
        val conds: List<Cond> = emptyList(),
    ) : SegmentDefinition()
}
