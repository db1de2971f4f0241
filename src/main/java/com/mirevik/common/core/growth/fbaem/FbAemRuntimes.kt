/*
 * Reads the "fb_aem_events" runtime data as a JSON object whose fields "e", "s", "t", "k", "p",
 * "r" and "f" each hold a "^"-separated string, and splits each string into a typed list. The
 * seven lists are stored as parallel columns, where one index is one event. Only when all seven
 * lists have the same length does it pass each index to
 * FbAemManager.setupConfigAndUserDataForEvents, with the day count turned into seconds. It returns
 * true on success and false on empty data, unparseable JSON, a length mismatch or an exception.
 * Reading the lateinit lists throws until a call has assigned them.
 */
package com.mirevik.common.core.growth.fbaem

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Runtime config storage for the FbAem events; each list holds one entry per event
internal object FbAemRuntimes {
    /**
     * The lists are parallel, so index i in all seven describes the same event. Each load
     * reassigns them, even a load that later fails the length check.
     */
    lateinit var e: List<String>
    lateinit var s: List<Int>
    lateinit var t: List<Int>
    lateinit var k: List<String>
    lateinit var p: List<Int>
    lateinit var r: List<Double>
    lateinit var f: List<Int>

    // Load config from the "fb_aem_events" runtime data as JSON
    fun loadRuntimes(): Boolean {
        val aemRuntimeData = RuntimeManager.getRuntimeData("fb_aem_events")
        // Empty data means no events are configured, so the lists are left untouched and the
        // result is false.
        if (aemRuntimeData == "") return false
        try {
            val runtimes = try {
                Json.parseToJsonElement(aemRuntimeData).jsonObject
            } catch (e: Throwable) {
                return false
            }
            // A missing or null field becomes an empty string, so its list comes from Util parsing
            // "" instead of failing here.
            val eventNamesJsonFmt = runtimes["e"]?.jsonPrimitive?.contentOrNull ?: ""
            this.e = Util.parseStringToStringList(eventNamesJsonFmt, "^")
            val switchesJsonFmt = runtimes["s"]?.jsonPrimitive?.contentOrNull ?: ""
            this.s = Util.parseStringToIntList(switchesJsonFmt, "^")
            val fireDaysJsonFmt = runtimes["t"]?.jsonPrimitive?.contentOrNull ?: ""
            this.t = Util.parseStringToIntList(fireDaysJsonFmt, "^")
            val puzzleTypesJsonFmt = runtimes["k"]?.jsonPrimitive?.contentOrNull ?: ""
            this.k = Util.parseStringToStringList(puzzleTypesJsonFmt, "^")
            val numPuzzleClearsJsonFmt = runtimes["p"]?.jsonPrimitive?.contentOrNull ?: ""
            this.p = Util.parseStringToIntList(numPuzzleClearsJsonFmt, "^")
            val revenueThresholdsJsonFmt = runtimes["r"]?.jsonPrimitive?.contentOrNull ?: ""
            this.r = Util.parseStringToDoubleList(revenueThresholdsJsonFmt, "^")
            val flagsJsonFmt = runtimes["f"]?.jsonPrimitive?.contentOrNull ?: ""
            this.f = Util.parseStringToIntList(flagsJsonFmt, "^")
            // The seven counts go into a set, and more than one distinct size means the columns
            // disagree. For example, sizes 3,3,3,3,3,3,2 give the set {3, 2}.
            if (listOf(
                    e.count(),
                    s.count(),
                    t.count(),
                    k.count(),
                    p.count(),
                    r.count(),
                    f.count()
                ).toSet().size > 1
            ) {
                // Mismatch in array sizes
                return false
            }
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FbAemRuntimes: loadRuntimes: event names: ${e}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FbAemRuntimes: loadRuntimes: switches: ${s}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FbAemRuntimes: loadRuntimes: days for firing events: ${t}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FbAemRuntimes: loadRuntimes: puzzle type: ${k}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FbAemRuntimes: loadRuntimes: num puzzle clears: ${p}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FbAemRuntimes: loadRuntimes: revenue threshold: ${r}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FbAemRuntimes: loadRuntimes: flag: ${f}")
            // Iterating s.indices is enough because the size check guarantees that every other
            // list has the same indices.
            for (idx in s.indices) {
                // The day count becomes seconds with one extra day added. For example, t = 2 gives
                // (2 + 1) * 86400 = 259200.
                var maxSecToFire: Long = ((t[idx] + 1) * 24 * 60 * 60).toLong()
                FbAemManager.setupConfigAndUserDataForEvents(
                    e[idx],
                    s[idx],
                    maxSecToFire,
                    k[idx],
                    p[idx],
                    r[idx],
                    f[idx],
                )
            }
            return true
        } catch (e: Exception) {
            // Errors thrown by Util parsing or FbAemManager setup land here and give false. Events
            // set up earlier in the loop are not undone.
            platformLog("MireVikSDK: Kmp: FbAemRuntimes: loadRuntimes: exception: ${e}")
            return false
        }
    }
}
