/*
 * Reads the "runtime_growth_events" runtime JSON, splits each of nine keys into a typed list, and
 * checks that all the lists have the same length. It then hands the values at each index to
 * RuntimeBasedEvents.setupConfigAndUserDataForEvents, one event at a time. The lists live in
 * lateinit fields, so reading one before loadRuntimes has assigned it throws. The function returns
 * false on empty data, unparsable JSON, mismatched lengths or any exception, and true otherwise.
 */
package com.mirevik.common.core.growth.events.runtimeBased

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object RuntimeBasedEventsRuntimes {

    /**
     * Token names per event for three destinations; an entry that fails isValidString is passed on
     * as null.
     */
    lateinit var fb: List<String>
    lateinit var adw: List<String>
    lateinit var adj: List<String>
    lateinit var s: List<Int>
    /**
     * Day counts per event, turned into a window in seconds inside the loop.
     */
    lateinit var t: List<Int>
    lateinit var k: List<String>
    lateinit var p: List<Int>
    lateinit var r: List<Double>
    lateinit var f: List<Int>

    // Each runtime value is a "^"-separated list; index i across all lists describes one event.
    fun loadRuntimes(): Boolean {
        val jsonAsString = RuntimeManager.getRuntimeData("runtime_growth_events")
        // Empty data means nothing was delivered; the fields are left as they were.
        if (jsonAsString == "") {
            return false
        }
        // runCatching turns unparsable or non-object JSON into null, so the function returns false
        // instead of throwing.
        val j = runCatching { Json.parseToJsonElement(jsonAsString).jsonObject }.getOrNull()
            ?: return false

        try {
            // A missing or JSON-null key falls back to an empty string before splitting. The
            // fields are assigned one by one, so if a later parse throws, the earlier ones keep
            // their new values.
            fb = Util.parseStringToStringList(j["fb"]?.jsonPrimitive?.contentOrNull ?: "", "^")
            adw = Util.parseStringToStringList(j["adw"]?.jsonPrimitive?.contentOrNull ?: "", "^")
            adj = Util.parseStringToStringList(j["adj"]?.jsonPrimitive?.contentOrNull ?: "", "^")
            s = Util.parseStringToIntList(j["s"]?.jsonPrimitive?.contentOrNull ?: "", "^")
            t = Util.parseStringToIntList(j["t"]?.jsonPrimitive?.contentOrNull ?: "", "^")
            k = Util.parseStringToStringList(j["k"]?.jsonPrimitive?.contentOrNull ?: "", "^")
            p = Util.parseStringToIntList(j["p"]?.jsonPrimitive?.contentOrNull ?: "", "^")
            r = Util.parseStringToDoubleList(j["r"]?.jsonPrimitive?.contentOrNull ?: "", "^")
            f = Util.parseStringToIntList(j["f"]?.jsonPrimitive?.contentOrNull ?: "", "^")

            // The set collapses equal sizes. Nine lists of 3 give a one-element set, but a single
            // list of 2 adds a second element and leads to a false return.
            val countSet = setOf(
                fb.size,
                adw.size,
                adj.size,
                s.size,
                t.size,
                k.size,
                p.size,
                r.size,
                f.size
            )
            if (countSet.size > 1) { // counts not matching
                return false
            }

            // Each log line is written only when Util.shouldLog allows it.
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: event names: fb: $fb")
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: event names: adw: $adw")
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: event names: adj: $adj")
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: switches: $s")
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: days for firing events: $t")
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: puzzle type: $k")
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: num puzzle clears: $p")
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: revenue threshold: $r")
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: flag: $f")
            }

            // Iterating over s.indices is index-safe for every list because of the size check
            // above.
            for (i in s.indices) {
                val facebookTokenName = if (fb[i].isValidString()) fb[i] else null
                val firebaseTokenName = if (adw[i].isValidString()) adw[i] else null
                val adjustTokenName = if (adj[i].isValidString()) adj[i] else null
                val switch = s[i]
                // For example, t=0 gives 86400 and t=2 gives 259200, so the window runs to the end
                // of day t.
                val maxSecToFire = ((t[i] + 1) * 86400).toLong() // set to 24 hours * 60 minutes * 60 seconds in a day
                val puzzleType = k[i]
                val numPuzzles = p[i]
                val minRevenue = r[i]
                val flag = f[i]

                // Called in list order. Events already set up stay set up if a later iteration
                // throws and false is returned.
                RuntimeBasedEvents.setupConfigAndUserDataForEvents(
                    facebookTokenName,
                    firebaseTokenName,
                    adjustTokenName,
                    switch,
                    maxSecToFire,
                    puzzleType,
                    numPuzzles,
                    minRevenue,
                    flag
                )
            }
        } catch (e: Exception) {
            // Logged without the shouldLog gate, then reported as a failed load.
            platformLog("MireVikSDK: Kmp: RuntimeBasedEventsRuntimes: loadRuntimes: exception: $e")
            return false
        }

        // Also reached with zero events when every list is empty.
        return true
    }

}
