package com.mirevik.common.core.segment

import kotlin.comparisons.compareValues

/**
 * Orders pairs by their `Int` first component, as used when picking a bind for a variant.
 */
internal class PickBindForVariantComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements must be Pair instances; anything else throws ClassCastException mid-sort.
        val pa = a as Pair<Int, *>
        val pb = b as Pair<Int, *>
        return compareValues(pa.first, pb.first)
    }
}
