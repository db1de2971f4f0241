package com.mirevik.common.supplemental

import com.mirevik.common.Platform
import com.mirevik.common.getPlatform
import com.mirevik.common.supplemental.diskIO.JsonFileManager
import com.mirevik.common.supplemental.diskIO.JsonFileManagerProvider
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The one shared Platform and the coroutine scopes of the shared code. The features and tracking
 * scopes run one coroutine at a time; in every scope a failing child does not cancel its siblings.
 */
object CoroutineManager {
    val platform: Platform = getPlatform()

    private val handler = CoroutineExceptionHandler { _, e ->
        platformLog("MireVikSDK: Kmp: CoroutineManager: uncaught exception: $e")
    }

    val scopeFeatures: CoroutineScope = CoroutineScope(SupervisorJob() + platform.dispatcherDefault.limitedParallelism(1) + handler)

    val scopeIO: CoroutineScope = CoroutineScope(SupervisorJob() + platform.dispatcherIO + handler)

    val scopeDefault: CoroutineScope = CoroutineScope(SupervisorJob() + platform.dispatcherDefault + handler)

    val scopeTracking: CoroutineScope = CoroutineScope(SupervisorJob() + platform.dispatcherIO.limitedParallelism(1) + handler)

    val fileManager: JsonFileManager
        get() = JsonFileManagerProvider.fileManager
}
