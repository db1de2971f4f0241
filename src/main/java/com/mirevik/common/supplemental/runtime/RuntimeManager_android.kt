/*
 * Starts the Android runtime loader on the IO coroutine scope and awaits its future off the
 * caller's thread; any exception is logged, and the RuntimeManager load gate completes in finally
 * either way.
 */
package com.mirevik.common.supplemental.runtime

import com.mirevik.common.supplemental.MireVikAndroid
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.util.awaitKmp
import kotlinx.coroutines.launch

fun runtimeManagerPlatformLoad() {
    CoroutineManager.scopeIO.launch {
        try {
            val future = MireVikAndroid.kickRuntimesLoader()
            future.awaitKmp()
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: RuntimeManager: runtimeManagerPlatformLoad: exception: $e")
        } finally {
            RuntimeManager.completeLoadGate()
        }
    }
}
