/*
 * Tracks a user's completed puzzles, ad revenue and in-app purchase revenue, and fires configured
 * platform events when an event's thresholds are met within a time limit after install. loadData
 * restores the counters and per-event fired flags from a saved JSON object on the features
 * coroutine scope. It then calls initialise, which starts the feature only if
 * FbAemRuntimes.loadRuntimes succeeds. Rules arrive through setupConfigAndUserDataForEvents, and
 * each update method changes a counter and re-runs checkAndFireEvents, which marks fired events
 * and asks Controller to save. saveData merges the state back into the save JSON, and all state
 * lives in singleton fields changed from coroutines on scopeFeatures.
 */
package com.mirevik.common.core.growth.fbaem

import com.mirevik.common.core.Controller
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.User
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object FbAemManager {
    /**
     * Set only after loadData parses without an exception; saveData returns its input unchanged
     * until then.
     */
    private var initDone: Boolean = false
    /**
     * Set only when the runtimes load; checkAndFireEvents does nothing while it is false.
     */
    private var featureRunning: Boolean = false

    /**
     * Event rules in the order they were added. loadData replaces this with an empty list, so
     * rules added before loadData's coroutine runs are not kept.
     */
    private var fbAemEventConfig: MutableList<FbAemEventConfig>? = null

    /**
     * Maps each event name to whether it has fired, and is saved under "fbaem_events".
     */
    private var fbAemUserEventData: MutableMap<String, Boolean>? = null
    /**
     * These three counters are saved under "fbaem_npd", "fbaem_adrev" and "fbaem_iaprev".
     */
    private var numPuzzlesCompleted: Int = 0
    private var adRevenue: Double = 0.toDouble()
    private var iapRevenue: Double = 0.toDouble()

    /**
     * Values of FbAemEventConfig.flag that choose which revenue is compared with minRevenue.
     */
    private const val AD_REV_FLAG: Int = 0
    private const val IAP_REV_FLAG: Int = 1
    private const val AD_IAP_REV_FLAG: Int = 2

    internal fun loadData(data: JsonObject?) {
        CoroutineManager.scopeFeatures.launch {
            // Once loading has succeeded, later calls do nothing.
            if (initDone) return@launch
            // When the platform client is 0, nothing loads and initDone stays false.
            if (CoroutineManager.platform.client == 0) return@launch

            try {
                fbAemEventConfig = mutableListOf<FbAemEventConfig>()
                fbAemUserEventData = mutableMapOf<String, Boolean>()
                // With null data, the containers stay empty and the counters keep their current
                // values.
                if (data != null) {
                    val jsonFbAemUserEventData =
                            data.get("fbaem_events")?.jsonObject
                    if (jsonFbAemUserEventData != null) {
                        // Values that are not booleans count as not fired: {"a":true,"b":"x"}
                        // gives a=true and b=false.
                        fbAemUserEventData =
                                jsonFbAemUserEventData.entries.associate {
                                    it.key to (it.value.jsonPrimitive.booleanOrNull ?: false)
                                }.toMutableMap()
                    }
                    // A missing or non-numeric key gives 0.
                    numPuzzlesCompleted =
                            data.get("fbaem_npd")?.jsonPrimitive?.intOrNull ?: 0
                    adRevenue =
                            data.get("fbaem_adrev")?.jsonPrimitive?.doubleOrNull ?: 0.0
                    iapRevenue =
                            data.get("fbaem_iaprev")?.jsonPrimitive?.doubleOrNull ?: 0.0

                    if (Util.shouldLog())
                        platformLog(
                                "MireVikSDK: Kmp: FbAemManager: loadData: fbAemUserEventData: " +
                                        fbAemUserEventData.toString()
                        )
                    if (Util.shouldLog())
                        platformLog(
                                "MireVikSDK: Kmp: FbAemManager: loadData: numPuzzlesCompleted: " +
                                        numPuzzlesCompleted
                        )
                    if (Util.shouldLog())
                        platformLog(
                                "MireVikSDK: Kmp: FbAemManager: loadData: adRevenue: " +
                                        adRevenue
                        )
                    if (Util.shouldLog())
                        platformLog(
                                "MireVikSDK: Kmp: FbAemManager: loadData: iapRevenue: " +
                                        iapRevenue
                        )
                }
            } catch (e: Exception) {
                // initDone stays false, so initialise does not run and a later loadData call can
                // retry.
                platformLog("MireVikSDK: Kmp: FbAemManager: loadData: exception: " + e)
                return@launch
            }
            // initDone must be set before initialise so that a save triggered by a fired event
            // writes this state instead of passing data through.
            initDone = true
            initialise()
        }
    }

    /**
     * Returns data with this feature's four keys added or replaced, or data unchanged if loading
     * has not succeeded or building the JSON fails.
     */
    internal suspend fun saveData(data: JsonObject): JsonObject {
        return withContext(CoroutineManager.scopeFeatures.coroutineContext) {
            if (!initDone) return@withContext data

            var json: JsonObject? = null
            try {
                json = buildJsonObject {
                    put(
                            "fbaem_events",
                            buildJsonObject { fbAemUserEventData?.forEach { (k, v) -> put(k, v) } }
                    )
                    put("fbaem_npd", numPuzzlesCompleted)
                    put("fbaem_adrev", adRevenue)
                    put("fbaem_iaprev", iapRevenue)
                }

                if (Util.shouldLog())
                    platformLog(
                            "MireVikSDK: Kmp: FbAemManager: saveData: " +
                                    Json.encodeToString(JsonObject.serializer(), json)
                    )

                // Map addition lets json's keys win: data with fbaem_npd 3 and a counter of 5
                // gives fbaem_npd 5, and all other keys in data are kept.
                return@withContext JsonObject(data + json)
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: FbAemManager: saveData: exception: " + e)
                return@withContext data
            }
        }
    }

    private fun initialise() {
        // If the runtimes do not load, featureRunning stays false and no events ever fire.
        if (!FbAemRuntimes.loadRuntimes()) {
            return
        }

        featureRunning = true

        checkAndFireEvents()
    }

    /**
     * Appends one rule and makes sure its name has a fired flag.
     */
    internal fun setupConfigAndUserDataForEvents(
            eventName: String,
            eSwitch: Int,
            maxSecToFire: Long,
            npuzzle: String,
            numPuzzles: Int,
            minRevenue: Double,
            flag: Int
    ) {

        if (fbAemEventConfig == null) {
            fbAemEventConfig = mutableListOf<FbAemEventConfig>()
        }
        // Each call appends, even for a name already present. Duplicate names share one fired
        // flag, so only the first matching rule in a pass fires.
        fbAemEventConfig!!.add(
                FbAemEventConfig(
                        eventName,
                        eSwitch,
                        maxSecToFire,
                        npuzzle,
                        numPuzzles,
                        minRevenue,
                        flag
                )
        )

        if (fbAemUserEventData == null) {
            fbAemUserEventData = mutableMapOf<String, Boolean>()
        }
        // An existing flag is left alone, so an event restored as fired is not reset to unfired.
        if (!fbAemUserEventData!!.containsKey(eventName)) {
            fbAemUserEventData!!.put(eventName, false)
        }

        if (Util.shouldLog())
                platformLog(
                        "MireVikSDK: Kmp: FbAemManager: setupConfigAndUserDataForEvents: fbAemEventConfig: " +
                                fbAemEventConfig
                )
        if (Util.shouldLog())
                platformLog(
                        "MireVikSDK: Kmp: FbAemManager: setupConfigAndUserDataForEvents: fbAemUserEventData: " +
                                fbAemUserEventData
                )
    }

    /**
     * Checks every rule against the current counters, fires each qualifying event that has not yet
     * fired, and saves once if any fired.
     */
    private fun checkAndFireEvents() {
        if (!featureRunning ||
                         fbAemEventConfig == null ||
                         fbAemUserEventData == null
        ) {
            return
        }

        var saveLocalState = false
        for (config in fbAemEventConfig!!) {

            // Covers rules whose names were never given a flag.
            if (!fbAemUserEventData!!.containsKey(config.name)) {
                fbAemUserEventData!!.put(config.name, false)
            }

            if (Util.shouldLog())
                    platformLog(
                            "MireVikSDK: Kmp: FbAemManager: checkAndFireEvents: name: " +
                                    config.name
                    )
            if (Util.shouldLog())
                    platformLog(
                            "MireVikSDK: Kmp: FbAemManager: checkAndFireEvents: switch: " +
                                    config.switch
                    )
            if (Util.shouldLog())
                    platformLog(
                            "MireVikSDK: Kmp: FbAemManager: checkAndFireEvents: maxSecToFire: " +
                                    config.maxSecToFire +
                                    " " +
                                    (CoroutineManager.platform.curTimestamp - User.installTimestamp)
                    )
            if (Util.shouldLog())
                    platformLog(
                            "MireVikSDK: Kmp: FbAemManager: checkAndFireEvents: numPuzzles: " +
                                    config.numPuzzles +
                                    " " +
                                    numPuzzlesCompleted
                    )
            if (Util.shouldLog())
                    platformLog(
                            "MireVikSDK: Kmp: FbAemManager: checkAndFireEvents: minRevenue: " +
                                    config.minRevenue +
                                    " " +
                                    adRevenue +
                                    " " +
                                    iapRevenue +
                                    " " +
                                    (adRevenue + iapRevenue)
                    )

            // A rule is skipped if it has already fired, is switched off, or more than
            // maxSecToFire has passed since install. It is also skipped if there are too few
            // puzzles or too little revenue. For example, with numPuzzles 5, minRevenue 0.5 and
            // AD_IAP_REV_FLAG, a user with 5 puzzles, ad 0.3 and iap 0.25 has a sum of 0.55 and
            // fires. Both limits are inclusive, so an elapsed time equal to maxSecToFire still
            // fires.
            if (fbAemUserEventData!!.get(config.name) == true ||
                            config.switch == 0 ||
                            (CoroutineManager.platform.curTimestamp - User.installTimestamp) >
                                    config.maxSecToFire ||
                            numPuzzlesCompleted < config.numPuzzles ||
                            when (config.flag) {
                                AD_REV_FLAG -> adRevenue < config.minRevenue
                                IAP_REV_FLAG -> iapRevenue < config.minRevenue
                                AD_IAP_REV_FLAG -> (adRevenue + iapRevenue) < config.minRevenue
                                // unknown flag: never fire
                                else -> true
                            }
            ) {
                continue
            }

            if (Util.shouldLog())
                    platformLog("MireVikSDK: Kmp: FbAemManager: checkAndFireEvents: firing event")

            // The flag is set before firing, so a later rule or pass with this name will not fire
            // it again.
            fbAemUserEventData!!.put(config.name, true)
            saveLocalState = true
            CoroutineManager.platform.fireFbAemEvent(config.name)
        }

        // One save covers all events fired in this pass.
        if (saveLocalState) {
            Controller.saveData()
        }
    }

    /**
     * Each completed puzzle adds one and re-checks, so an event can fire on the exact puzzle that
     * reaches its count.
     */
    fun updatePuzzleProgress() {
        CoroutineManager.scopeFeatures.launch {
            numPuzzlesCompleted++
            checkAndFireEvents()
        }
    }

    /**
     * Revenue adds up and never goes down, so a threshold that has been reached stays reached.
     */
    fun updateAdRevenue(rev: Double) {
        CoroutineManager.scopeFeatures.launch {
            if (Util.shouldLog())
                    platformLog(
                            "MireVikSDK: Kmp: FbAemManager: updateAdRevenue: " +
                                    adRevenue +
                                    " " +
                                    rev +
                                    " " +
                                    (adRevenue + rev)
                    )
            adRevenue += rev
            checkAndFireEvents()
        }
    }

    /**
     * Behaves like updateAdRevenue but for in-app purchase revenue. It only affects rules using
     * IAP_REV_FLAG or AD_IAP_REV_FLAG.
     */
    fun updateIapRevenue(rev: Double) {
        CoroutineManager.scopeFeatures.launch {
            iapRevenue += rev
            checkAndFireEvents()
        }
    }
}
