package com.mirevik.common.client.historic

import com.mirevik.common.core.historic.HistoricDataCore
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.launch

/**
 * Public facade for HistoricDataCore.
 */
object HistoricDataClient {

    private val initAsyncCalled = atomic(false)

    /**
     * onComplete fires after initialise() finishes, whether it completes or throws.
     *
     * Re-entry: if initAsync is invoked more than once, the SECOND call fires onComplete
     * immediately rather than re-running the chain. NOTE: if the second call arrives
     * BEFORE the first call's initialise() has finished, the second caller's onComplete
     * fires immediately even though initialise() is still in flight.
     */
    fun initAsync(onComplete: () -> Unit) {
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataClient.initAsync: entry initAsyncCalled=${initAsyncCalled.value}")
        // compareAndSet is atomic, so among concurrent callers exactly one sees true and launches
        // initialise().
        val firstCall = initAsyncCalled.compareAndSet(expect = false, update = true)
        if (!firstCall) {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataClient.initAsync: re-entry; firing onComplete directly")
            onComplete()
            return
        }
        // initAsync returns before initialise() runs; the first caller's onComplete is invoked
        // from this IO coroutine, not the caller's thread.
        CoroutineManager.scopeIO.launch {
            // try/finally ensures onComplete fires even if initialise() throws.
            try {
                HistoricDataCore.initialise()
            } finally {
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataClient.initAsync: finished; firing onComplete")
                onComplete()
            }
        }
    }

    /**
     * Track a compact historic metric string.
     */
    fun trackGameMetric(data: String) {
        HistoricDataCore.trackGameMetric(data)
    }

    /** Track a single typed metric, serialized to the compact string form. */
    fun trackGameMetric(metric: HistoricGameMetric) {
        HistoricDataCore.trackGameMetric(serialize(metric))
    }

    /**
     * Track multiple typed metrics, joined with ';'. No-op for an empty list.
     */
    fun trackGameMetrics(metrics: List<HistoricGameMetric>) {
        if (metrics.isEmpty()) return
        // Metrics are serialized in list order and separated by ';', so order is preserved.
        HistoricDataCore.trackGameMetric(metrics.joinToString(";") { serialize(it) })
    }

    /** Name followed by s1..s5 and d1..d10, each prefixed with '^'; null fields stay empty. */
    private fun serialize(m: HistoricGameMetric): String {
        // Always 16 fields and 15 '^': name "win" with only s2 = "b" gives "win^^b" followed by 13
        // more '^'.
        val builder = StringBuilder()
        builder.append(m.name)
        for (s in listOf(m.s1, m.s2, m.s3, m.s4, m.s5)) {
            builder.append('^')
            if (s != null) builder.append(s)
        }
        // Null fields still emit their '^', so every field keeps a fixed position.
        for (d in listOf(m.d1, m.d2, m.d3, m.d4, m.d5, m.d6, m.d7, m.d8, m.d9, m.d10)) {
            builder.append('^')
            if (d != null) builder.append(d.toString())
        }
        return builder.toString()
    }
}
