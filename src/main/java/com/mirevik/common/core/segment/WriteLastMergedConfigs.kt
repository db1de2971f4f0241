/*
 * Writes the merged config root as JSON to last_merged_configs.json, catching any failure and
 * logging it so callers never get an exception from this write.
 */
package com.mirevik.common.core.segment

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.platformLog

internal suspend fun writeLastMergedConfigs(rootToWrite: LastMergedConfigsRoot) {
    try {
        CoroutineManager.fileManager.writeJson(
            "last_merged_configs.json",
            rootToWrite,
            LastMergedConfigsRoot.serializer(),
        )
    } catch (e: Throwable) {
        // Only the exception message is logged; the stack trace is dropped.
        platformLog(
            "MireVikSDK: Kmp: SegmentManager: runSegmentEvalBody: last_merged_configs write failed: " +
                "${e.message}; in-memory authoritative",
        )
    }
}
