@file:JvmName("PlatformKt")

package com.mirevik.common

import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.diskIO.PrefManager

/**
 * First-ever app version persistence.
 *
 * Behavior:
 * - If prefs non-empty, return prefs unchanged (never overwrite).
 * - If curAppVersion empty, return "".
 * - Else persist + return curAppVersion.
 */
internal fun getOrPersistFirstAppVersion(curAppVersion: String): String = try {
    // A stored value always wins, even if it differs from the current version, so it is written at
    // most once. An empty current version is never stored, so a later non-empty call can still
    // persist.
    val prefs = PrefManager.cgsdk_first_app_version
    if (prefs.isNotEmpty()) {
        prefs
    } else if (curAppVersion.isEmpty()) {
        ""
    } else {
        PrefManager.cgsdk_first_app_version = curAppVersion
        curAppVersion
    }
} catch (e: Exception) {
    // On failure this returns "" and persists nothing.
    platformLog("MireVikSDK: Kmp: Platform: getOrPersistFirstAppVersion: exception: $e")
    ""
}
