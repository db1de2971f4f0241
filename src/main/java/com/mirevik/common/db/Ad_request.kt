/*
 * Holds one ad request as an immutable record of identifiers, timings, retry count, price bounds
 * and nullable outcome fields.
 */
package com.mirevik.common.db

/**
 * As a data class, equals, hashCode and copy use every constructor field.
 */
data class Ad_request(
    val ad_type: String,
    val ad_unit_name: String,
    val ad_unit_id: String,
    val source: String,
    val midnight_tl: Long,
    val request_tl: Long,
    val load_tl: Long?,
    val request_id: String,
    val retry_number: Long,
    val load_bucket: String,
    val floor: Double, val ceil: Double, val fm1: Double, val fm2: Double,
    val loaded: Long?,
    val rev: Double?,
    val cpm: Double?,
    val network: String?,
    val creative_id: String?,
    val latency: Long?,
    val dau_day: Long,
    val session_num: Long
)
