/*
 * Reads the "adjust_web2app_events" runtime string, parses it as a JSON object whose keys e, s, t,
 * k, p, r and f each hold a caret-separated list, and stores each parsed list in the matching
 * field. Entries at the same index across the lists describe one event. Each index is handed to
 * Web2AppEvents.setupConfigAndUserDataForEvents, with the day count turned into seconds.
 * loadRuntimes reports success as a Boolean, and the lateinit fields throw if read before a call
 * has assigned them.
 */
package com.mirevik.common.core.growth.events.web2App

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object Web2AppEventsRuntimes {
    // event names
    lateinit var e: List<String>
    // switches
    lateinit var s: List<Int>
    // days for firing events
    lateinit var t: List<Int>
    // puzzle types
    lateinit var k: List<String>
    // number of puzzle clears
    lateinit var p: List<Int>
    // revenue thresholds
    lateinit var r: List<Double>
    // flags
    lateinit var f: List<Int>

    fun loadRuntimes(): Boolean{
        val runtime = RuntimeManager.getRuntimeData("adjust_web2app_events")

        // An empty runtime means nothing is configured, so the fields stay unassigned and false is
        // returned.
        if (runtime == ""){
            return false
        }

        val json: JsonObject
        try{
            json = Json.parseToJsonElement(runtime).jsonObject
        }
        catch (ex: Throwable){
            // Any parse failure, including a top-level value that is not an object, ends the load
            // before any field is touched.
            return false
        }

        try {
            // A missing key or a JSON null becomes an empty string rather than failing, leaving
            // Util to decide the resulting list.
            var rawData =
                json["e"]?.jsonPrimitive?.contentOrNull ?: ""
            e = Util.parseStringToStringList(rawData, "^")

            rawData =
                json["s"]?.jsonPrimitive?.contentOrNull ?: ""
            s = Util.parseStringToIntList(rawData, "^")

            rawData =
                json["t"]?.jsonPrimitive?.contentOrNull ?: ""
            t = Util.parseStringToIntList(rawData, "^")

            rawData =
                json["k"]?.jsonPrimitive?.contentOrNull ?: ""
            k = Util.parseStringToStringList(rawData, "^")

            rawData =
                json["p"]?.jsonPrimitive?.contentOrNull ?: ""
            p = Util.parseStringToIntList(rawData, "^")

            rawData =
                json["r"]?.jsonPrimitive?.contentOrNull ?: ""
            r = Util.parseStringToDoubleList(rawData, "^")

            rawData =
                json["f"]?.jsonPrimitive?.contentOrNull ?: ""
            f = Util.parseStringToIntList(rawData, "^")

            // all lists must have the same length
            val sets = listOf(
                e.size,
                s.size,
                t.size,
                k.size,
                p.size,
                r.size,
                f.size
            ).toSet()
            // Sizes are collapsed into a set, so e.g. sizes 3,3,3,2,3,3,3 give {3,2} and fail; the
            // fields already hold the new lists when this returns false.
            if (sets.size > 1) {
                return false
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: Web2AppEventsRuntimes: loadRuntimes: event names: " + e)
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: Web2AppEventsRuntimes: loadRuntimes: switches: " + s)
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: Web2AppEventsRuntimes: loadRuntimes: days for firing events: " + t)
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: Web2AppEventsRuntimes: loadRuntimes: puzzle type: " + k)
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: Web2AppEventsRuntimes: loadRuntimes: num puzzle clears: " + p)
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: Web2AppEventsRuntimes: loadRuntimes: revenue threshold: " + r)
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: Web2AppEventsRuntimes: loadRuntimes: flag: " + f)
            }

            // Any list's size works here because the check above made them equal.
            val count = s.size

            for (i in 0 until count) {
                val event = e[i]
                val switch = s[i]
                // The day value counts from zero and is widened by one day, e.g. t=0 gives 86400
                // seconds and t=6 gives 604800.
                val seconds: Long = ((t[i]+1)*86400).toLong()
                val puzzleType = k[i]
                val numPuzzles = p[i]
                val revenue = r[i]
                val flag = f[i]

                // Called once per index in list order.
                Web2AppEvents.setupConfigAndUserDataForEvents(
                    event,
                    switch,
                    seconds,
                    puzzleType,
                    numPuzzles,
                    revenue,
                    flag
                )
            }
        }
        catch (ex: Exception){
            // Events registered for earlier indexes before the exception are not undone.
            platformLog("MireVikSDK: Kmp: Web2AppEventsRuntimes: loadRuntimes: exception: " +ex)
            return false
        }

        return true
    }
}
