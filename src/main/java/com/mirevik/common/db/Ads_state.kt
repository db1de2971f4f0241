/*
 * Mirrors the ads_state row: its id and two placement counters.
 */
package com.mirevik.common.db

data class Ads_state (
    val id: Long,
    val num_it_ad_placements: Long,
    val num_rv_ad_placements: Long,
)
