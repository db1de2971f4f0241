/*
 * Starts the Android experiment loader on the IO coroutine scope and awaits its future there, so
 * the caller returns at once; failures are logged, and the load gate completes in finally either
 * way.
 */
package com.mirevik.common.supplemental.experiment

import com.mirevik.common.supplemental.MireVikAndroid
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.util.awaitKmp
import kotlinx.coroutines.launch

fun experimentManagerPlatformLoad() {
    // Never block the main thread here
    CoroutineManager.scopeIO.launch {
        try {
            val future = MireVikAndroid.kickExperimentsLoader()
            future.awaitKmp()
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: ExperimentManager: experimentManagerPlatformLoad: exception: $e")
        } finally {
            ExperimentManager.completeLoadGate()
        }
    }
}
