/*
 * Builds a DeviceInfo snapshot from the Activity that UtilAndroid currently holds. collect reads
 * the app version and passes it to getOrPersistFirstAppVersion, so the first version ever seen is
 * kept in prefs. It then derives the screen category, the bucketed RAM and the display resolution
 * from the same Activity. Each step catches its own exceptions, logs them and falls back to "" or
 * 0, so one failing source does not spoil the other fields.
 */
package com.mirevik.common

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.util.DisplayMetrics

import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.UtilAndroid

import kotlin.math.max
import kotlin.math.min

/**
 * Android source of [DeviceInfo].
 *
 * Field derivations:
 * - curAppVersion / firstAppVersion: package version name, first one persisted in prefs.
 * - deviceCategory / deviceRamMb / deviceResolution: derived here from `Activity` configuration /
 *   `ActivityManager.MemoryInfo` / `DisplayMetrics`.
 */
internal object DeviceInfoAndroid {

    // Fixed ladder (MB); raw RAM is rounded up to the next step.
    private val RAM_LADDER_MB = intArrayOf(
        1024, 2048, 3072, 4096, 6144, 8192, 12288, 16384, 24576, 32768,
    )

    fun collect(): DeviceInfo {
        // With no Activity, every field comes back empty or zero, and the first version is neither
        // read nor persisted.
        val activity = UtilAndroid.activity ?: return DeviceInfo("", "", "", 0, "")
        val curAppVersion = getCurAppVersion(activity)
        // An empty current version, for example after getCurAppVersion failed, leaves the stored
        // first version unset.
        val firstAppVersion = getOrPersistFirstAppVersion(curAppVersion)
        return DeviceInfo(
            curAppVersion,
            firstAppVersion,
            deriveDeviceCategory(activity),
            deriveDeviceRamMb(activity),
            deriveDeviceResolution(activity),
        )
    }

    private fun getCurAppVersion(activity: Activity): String {
        return try {
            @Suppress("DEPRECATION")
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: DeviceInfoAndroid: getCurAppVersion: exception: $e")
            ""
        }
    }

    private fun deriveDeviceCategory(activity: Activity): String {
        return try {
            val cfg = activity.resources.configuration
            // smallestScreenWidthDp does not change with rotation, so a device at 600dp or more is
            // a tablet in either orientation.
            if (cfg.smallestScreenWidthDp >= 600) "tablet" else "phone"
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: DeviceInfoAndroid: deriveDeviceCategory: exception: $e")
            ""
        }
    }

    private fun deriveDeviceRamMb(activity: Activity): Int {
        return try {
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            // totalMem is converted from bytes to MB by integer division, then clamped to
            // Int.MAX_VALUE so the toInt cast cannot wrap.
            val rawMb = min(info.totalMem / 1024 / 1024, Int.MAX_VALUE.toLong())
            normalizeRamMbCeil(rawMb.toInt())
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: DeviceInfoAndroid: deriveDeviceRamMb: exception: $e")
            0
        }
    }

    /**
     * Rounds up to the next ladder step, clamped at both ends: 3500 gives 4096, 500 gives 1024 and
     * 40000 gives 32768.
     */
    private fun normalizeRamMbCeil(rawMb: Int): Int {
        if (rawMb <= RAM_LADDER_MB[0]) return RAM_LADDER_MB[0]
        if (rawMb >= RAM_LADDER_MB[RAM_LADDER_MB.size - 1]) return RAM_LADDER_MB[RAM_LADDER_MB.size - 1]
        for (b in RAM_LADDER_MB) if (rawMb <= b) return b
        return RAM_LADDER_MB[RAM_LADDER_MB.size - 1]
    }

    private fun deriveDeviceResolution(activity: Activity): String {
        return try {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(dm)
            val w = dm.widthPixels
            val h = dm.heightPixels
            "${min(w, h)}x${max(w, h)}"
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: DeviceInfoAndroid: deriveDeviceResolution: exception: $e")
            ""
        }
    }
}
