/*
 * Util runs a background ticker that starts the app's periodic sync, save and download jobs, keeps
 * a cached decision on whether to log, and offers small helpers for parsing, JSON and number
 * formatting. startTicker launches a coroutine that waits ten seconds and then calls
 * checkAndSyncToServer about once a second with a rising counter; the counter's remainders decide
 * which managers run on that pass. shouldLog settles its answer once and stores it in a
 * three-state field. The parsing helpers catch errors and return empty collections, partial maps
 * or a given default instead of throwing.
 */
package com.mirevik.common.supplemental

import com.mirevik.common.core.Controller
import com.mirevik.common.core.ads.Ads
import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.core.content.catalog.ContentCatalogCore
import com.mirevik.common.core.content.dailyPuzzle.DailyPuzzleManager
import com.mirevik.common.core.content.main.MainContent
import com.mirevik.common.core.content.main.MainContentManager
import com.mirevik.common.core.content.main.checkAndDownloadLevels
import com.mirevik.common.core.growth.events.retention.RetentionEvents
import com.mirevik.common.core.puzzleMaster.PuzzleMasterCore
import com.mirevik.common.core.segment.SegmentConfigManager
import com.mirevik.common.supplemental.experiment.ExperimentManager
import com.mirevik.common.supplemental.runtime.RuntimeManager
import com.mirevik.common.supplemental.track.TrackController
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Util {
    /**
     * Counts ticker passes; it starts at 0, and 0 divides evenly by every interval, so the first
     * pass runs every branch.
     */
    internal var ticker = 0

    fun startTicker() {
        if (shouldLog())
            platformLog("MireVikSDK: Kmp: Util: startTicker")
        CoroutineManager.scopeIO.launch {
            // The first check runs only after a ten second delay.
            delay(10 * 1000L)
            while (isActive) { // Ensures the loop stops when the coroutine is cancelled
                checkAndSyncToServer(ticker)
                // The counter rises only after checkAndSyncToServer returns, so a slow pass delays
                // the next one.
                ticker += 1
                delay(1000L)
            }
        }
    }

    private suspend fun checkAndSyncToServer(ticker: Int) {
        // Because this is a supervisorScope, a failing child does not cancel the other children,
        // and the function returns only after all children launched here have finished.
        supervisorScope {
            // One pass can hit several branches: at ticker 60, the 10, 20 and 60 branches run, but
            // the 120 branch does not.
            if (ticker % 10 == 0) { // Every 10 seconds
                val datetime = CoroutineManager.platform.curTimestamp
                launch { TrackController.syncPendingTracking(false) }
                launch { RuntimeManager.syncToServer(datetime) }
                launch { ExperimentManager.syncToServer(datetime) }
                launch { RetentionEvents.checkAndFireEvents() }
                // This job is launched in scopeFeatures, so the supervisorScope does not wait for
                // it.
                CoroutineManager.scopeFeatures.launch { PuzzleMasterCore.handlePuzzleMasterFeature(datetime, false) }
            }
            if (ticker % 20 == 0) { // Every 20 seconds
                // This call runs directly in the scope body, not in a child coroutine.
                MainContent.checkAndDownloadLevels()
            }
            if (ticker % 60 == 0) { // Every minute
                val datetime = CoroutineManager.platform.curTimestamp
                launch { DailyPuzzleManager.syncToServer(datetime) }
                launch { MainContentManager.syncToServer(datetime) }
                launch { ContentCatalogCore.syncToServer(datetime) }
                launch { SegmentConfigManager.syncToServer(datetime) }
                launch { AdCachingCore.performPeriodicUpdates(datetime) }

            }
            if (ticker % 120 == 0) { // Every 2 minutes
                launch { Controller.saveData() }
                // Ads.saveData runs inline, while Controller.saveData runs as a concurrent child.
                Ads.saveData()
            }
        }
    }

    /**
     * Holds -1 until an answer is settled, then 0 for off or 1 for on.
     */
    private var shouldLog = -1
    fun shouldLog(): Boolean {
        if (shouldLog != -1) return shouldLog == 1

        // In PROD, logging is off and that answer is cached.
        if (Constants.ENV == Env.PROD) {
            shouldLog = 0
            return false
        }

        // When client is not 0, the answer comes from the runtime "test_devices" list; otherwise
        // the platform's own shouldLog decides.
        if (CoroutineManager.platform.client != 0) {
            // "test_devices" holds a JSON object whose "d" field lists device ids separated by "^"
            val data = RuntimeManager.getRuntimeData("test_devices")
            if (data.isValidString()) {
                try {
                    val jsonObj = Json.parseToJsonElement(data).jsonObject
                    val curDevice = CoroutineManager.platform.deviceId()
                    val devicesStr = jsonObj["d"]?.jsonPrimitive?.contentOrNull ?: ""
                    val devicesList = parseStringToStringList(devicesStr, "^")
                    println("MireVikSDK: Kmp: Util: shouldLog: user device id: $curDevice")
                    if (devicesList.contains(curDevice)) {
                        shouldLog = 1
                        return true
                    }
                } catch (e: Exception) {
                }
            } else {
                // This returns false without caching, so shouldLog stays -1 and a later call
                // checks the runtime data again.
                return false
            }
        } else {
            shouldLog = if (CoroutineManager.platform.shouldLog())  1 else 0
            return shouldLog == 1
        }
        // This line is reached when the device is not listed or parsing threw, and it caches
        // false.
        shouldLog = 0
        return false
    }

    internal fun String?.isValidString(): Boolean {
        // The literal text "null" counts as invalid, the same as null or an empty string.
        return !(this.isNullOrEmpty() || this == "null")
    }

    internal fun <B> List<B>?.isValidList(): Boolean {
        return this != null && this.isNotEmpty()
    }

    internal fun <A, B> Map<A, B>?.isValidMap(): Boolean {
        return this != null && this.isNotEmpty()
    }

    /**
     * When forceRandom is false, this returns min. Otherwise it picks from min to max inclusive,
     * and it needs max >= min or nextInt throws.
     */
    fun getRandomIntInRange(min: Int, max: Int, forceRandom: Boolean): Int {
        var result = min
        if (forceRandom) {
            result = Random.nextInt(min, max + 1)
        }
        return result
    }

    internal fun getNormalisedAndHashedValue(input: String): String {
        if (!input.isValidString()) return ""
        // Trimming and lowercasing first make " Ab " and "ab" give the same hash.
        return CoroutineManager.platform.sha256Hex(input.trim().lowercase())
    }

    /**
     * Null or empty input gives an empty list, and empty pieces are kept: "a^^b" split on "^"
     * gives ["a", "", "b"].
     */
    internal fun parseStringToStringList(raw: String?, delimiter: String): MutableList<String> {
        return try {
            raw?.takeIf { it.isNotEmpty() }
                ?.split(delimiter)?.toMutableList() ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /**
     * One bad element empties the whole result: "1,x,3" split on "," gives [], because toInt
     * throws.
     */
    internal fun parseStringToIntList(raw: String?, delimiter: String): MutableList<Int> {
        return try {
            raw?.takeIf { it.isNotEmpty() }
                ?.split(delimiter)?.map { it.toInt() }?.toMutableList() ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /**
     * This works like parseStringToIntList, so one piece that is not a number makes the result
     * empty.
     */
    internal fun parseStringToDoubleList(raw: String?, delimiter: String): MutableList<Double> {
        return try {
            raw?.takeIf { it.isNotEmpty() }
                ?.split(delimiter)?.map { it.toDouble() }?.toMutableList() ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    internal fun <K, V> parseStringToMap(
        input: String?,
        pairDelimiter: String,
        kvDelimiter: String,
        keyParser: (String) -> K,            // Custom transformation for the key
        valueParser: (String) -> V           // Custom transformation for the value
    ): Map<K, V> {
        val map = mutableMapOf<K, V>()

        // Blank input returns an empty map.
        if (input.isNullOrBlank()) return map

        try {
            // Pairs that do not split into exactly two parts are dropped, and a later duplicate
            // key overwrites an earlier one. For example, "a=1;b;c=2" with ";" and "=" gives {a=1,
            // c=2}. If a parser throws, the pairs added before it are kept.
            input.split(pairDelimiter)
                .map { it.split(kvDelimiter) }
                .filter { it.size == 2 }
                .forEach { (k, v) ->
                    map[keyParser(k.trim())] = valueParser(v.trim())
                }
        } catch (e: Throwable) { }

        return map
    }

    internal fun <K, V> parseStringToMapWithList(
        input: String?,
        pairDelimiter: String,
        kvDelimiter: String,
        valueDelimiter: String,
        keyParser: (String) -> K,
        valueParser: (String) -> V
    ): MutableMap<K, MutableList<V>> {
        val map = mutableMapOf<K, MutableList<V>>()

        if (input.isNullOrEmpty()) return map

        try {
            input.split(pairDelimiter).forEach { entry ->
                val parts = entry.split(kvDelimiter, limit = 2)
                if (parts.size == 2) {
                    val key = keyParser(parts[0])
                    // Empty values are dropped: "k:1,,2" with ":" and "," maps k to [1, 2]. A
                    // repeated key replaces the earlier list.
                    val valuesList = parts[1].split(valueDelimiter)
                        .filter { it.isNotEmpty() }
                        .map { valueParser(it) }
                        .toMutableList()
                    map[key] = valuesList
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return map
    }

    /**
     * Null, blank or undecodable input returns default.
     */
    inline fun <reified T> decode(json: String?, default: T): T {
        return try {
            json?.takeIf { it.isNotBlank() }
                ?.let { Json.decodeFromString(it) } ?: default
        } catch (e: Exception) {
            default
        }
    }

    /**
     * If serialization fails, this returns an empty string instead of throwing.
     */
    inline fun <reified T> encode(value: T): String {
        return try {
            Json.encodeToString(value)
        } catch (e: Exception) {
            ""
        }
    }

    fun formatDecimal(value: Double, decimals: Int): String {
        // A negative decimals value falls back to Double.toString.
        if (decimals < 0) return value.toString()

        val isNegative = value < 0.0
        val absolute = if (isNegative) -value else value

        var scale = 1L
        var i = 0
        while (i < decimals) {
            scale *= 10L
            i++
        }

        // Math.rint rounds half to even. For -3.14159 with decimals 2, the scale is 100, scaled is
        // 314, integerPart is 3 and the fraction is 14, giving "-3.14".
        val scaled = Math.rint(absolute * scale).toLong()
        val integerPart = scaled / scale

        if (decimals == 0) {
            return (if (isNegative) "-" else "") + integerPart
        }

        val fractionalPart = scaled % scale
        // Zero padding keeps leading zeros in the fraction: 1.05 with decimals 2 scales to 105,
        // the fraction is 5, and it is printed as "05".
        val fractionText = fractionalPart.toString().padStart(decimals, '0')
        val sign = if (isNegative) "-" else ""
        return sign + integerPart + "." + fractionText
    }
}
