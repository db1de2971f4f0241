/*
 * Serializable snapshot of three Int-keyed maps, two holding multiplier pairs and one holding
 * integer counts, each defaulting to empty.
 */
package com.mirevik.common.core.ads.adCaching

import kotlinx.serialization.Serializable

@Serializable
data class AdCachingFloorState(
    val itAdTypeCurMultipliersOnLoadBucket: Map<Int, AdCachingMultiplierPair> = mapOf(),
    val itAdTypeOldMultipliersOnLoadBucket: Map<Int, AdCachingMultiplierPair> = mapOf(),
    val itAdTypeNumRequestsOnLoadBucket: Map<Int, Int> = mapOf(),
)
