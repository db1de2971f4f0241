package com.mirevik.common

/**
 * Snapshot of device/app attributes.
 */
data class DeviceInfo(
    val curAppVersion: String,
    val firstAppVersion: String,
    val deviceCategory: String,
    val deviceRam: Int,
    val deviceResolution: String,
)
