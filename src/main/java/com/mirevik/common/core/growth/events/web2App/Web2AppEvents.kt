/*
 * Counts completed puzzles, ad revenue and in-app purchase revenue, and fires each configured
 * event once, when its thresholds are met inside a time window measured from install. loadData
 * restores the counters and the per-event fired flags from a JSON object, and saveData merges them
 * back under "web2App_" keys. Event configs are added through setupConfigAndUserDataForEvents.
 * Checking only starts after loadData succeeds and Web2AppEventsRuntimes.loadRuntimes does not
 * return false. Updates run on the features coroutine scope, and any firing calls
 * Controller.saveData so the fired flags persist.
 */
package com.mirevik.common.core.growth.events.web2App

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

object Web2AppEvents {
    /**
     * These values are matched against Web2AppEventConfig.flag to choose which revenue total is
     * compared with minRevenue.
     */
    private const val AD_REV_FLAG = 0
    private const val IAP_REV_FLAG = 1
    private const val AD_IAP_REV_FLAG = 2

    /**
     * This is set only by initialise once the runtimes load. Until then checkAndFireEvents returns
     * at once, though the counters keep growing.
     */
    @Volatile
    private var featureRunning = false

    /**
     * This becomes true after the first load that parses without error. Until then saveData
     * returns its input unchanged, so default counters never overwrite stored ones.
     */
    @Volatile
    private var initDone = false
    /**
     * This holds one entry per setup call, so repeated names give repeated entries.
     */
    private var web2AppEventConfig: MutableList<Web2AppEventConfig>? = null
    /**
     * Maps an event name to whether that event has already fired.
     */
    private var web2AppUserEventData: MutableMap<String, Boolean>? = null

    /**
     * Counters start at zero and may grow before loadData runs. The loaded values are then added
     * on top.
     */
    private var numPuzzlesCompleted = 0
    private var adRevenue = 0.0
    private var iapRevenue = 0.0

    internal fun loadData(data: JsonObject?) {
        CoroutineManager.scopeFeatures.launch {
            // Once the data is loaded and the runtimes are running, later loads are ignored. A
            // load that failed, or whose runtimes failed, can be retried.
            if (initDone && featureRunning) return@launch

            // Replacing both collections drops any configs or flags set up before this load runs.
            web2AppEventConfig = mutableListOf()
            web2AppUserEventData = mutableMapOf()

            try {
                data?.apply {
                    this["web2App_events"]?.jsonObject?.apply {
                        val dataMap = mutableMapOf<String, Boolean>()
                        // A value whose primitive content does not read as true is stored as
                        // false. A nested object or array makes jsonPrimitive throw, which the
                        // catch below handles.
                        entries.forEach { (eventName, enabled) ->
                            dataMap[eventName] = enabled.jsonPrimitive.booleanOrNull == true
                        }
                        web2AppUserEventData = dataMap.toMutableMap()
                    }

                    // Missing or unparsable counters count as zero. Stored values are added to any
                    // progress recorded before the first successful load.
                    if (!initDone) {
                        numPuzzlesCompleted += this["web2App_npc"]?.jsonPrimitive?.intOrNull ?: 0
                        adRevenue += this["web2App_adrev"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                        iapRevenue += this["web2App_iaprev"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    }

                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: loadData: web2AppUserEventData: ${web2AppUserEventData}")
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: loadData: numPuzzlesCompleted: ${numPuzzlesCompleted}")
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: loadData: adRevenue: ${adRevenue}")
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: loadData: iapRevenue: ${iapRevenue}")
                }
            } catch (e: Exception) {
                // initDone stays false here, so saveData keeps passing data through and initialise
                // is not reached.
                platformLog("MireVikSDK: Kmp: Web2AppEvents: loadData: exception: $e")
                return@launch
            }

            initDone = true

            initialise()
        }
    }

    /**
     * Runs in the feature scope's context, the same one the update methods launch on.
     */
    internal suspend fun saveData(data: JsonObject): JsonObject = withContext(CoroutineManager.scopeFeatures.coroutineContext) {
        if (!initDone) return@withContext data

        try {
            val localData = buildJsonObject {
                put("web2App_events", buildJsonObject {
                    web2AppUserEventData?.forEach { (eventName, enabled) ->
                        put(eventName, enabled)
                    }
                })
                put("web2App_npc", numPuzzlesCompleted)
                put("web2App_adrev", adRevenue)
                put("web2App_iaprev", iapRevenue)
            }

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: saveData: ${Json.encodeToString(JsonObject.serializer(), localData)}")

            // Local keys overwrite matching keys and every other key is kept. For example,
            // {"a":1,"web2App_npc":3} with 5 puzzles done becomes {"a":1,"web2App_npc":5,...}.
            val dataMap = data.toMutableMap()
            localData.forEach { (featureName, value) ->
                dataMap[featureName] = value
            }

            JsonObject(dataMap)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: Web2AppEvents: saveData: exception: $e")
            // On any failure the caller's object is returned as it was.
            data
        }
    }

    private fun initialise() {
        // A null result is not false, so it still starts the feature.
        if (Web2AppEventsRuntimes.loadRuntimes() == false) return
        featureRunning = true
        checkAndFireEvents()
    }

    /**
     * Each call appends a config. An existing fired flag for the name is kept, and a new name
     * starts as not fired.
     */
    internal fun setupConfigAndUserDataForEvents(
        name: String,
        switch: Int,
        maxSecToFire: Long,
        postBack: String,
        numPuzzles: Int,
        minRevenue: Double,
        flag: Int
    ) {
        if (web2AppEventConfig == null) web2AppEventConfig = mutableListOf()
        web2AppEventConfig!!.add(
            Web2AppEventConfig(
                name,
                switch,
                maxSecToFire,
                postBack,
                numPuzzles,
                minRevenue,
                flag
            )
        )
        if (web2AppUserEventData == null) web2AppUserEventData = mutableMapOf()
        if (!web2AppUserEventData!!.containsKey(name)) web2AppUserEventData!![name] = false
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: setupConfigAndUserDataForEvents: web2AppEventConfig: ${web2AppEventConfig}")
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: setupConfigAndUserDataForEvents: web2AppUserEventData: ${web2AppUserEventData}")
    }

    private fun checkAndFireEvents() {
        if (!featureRunning) return
        if (web2AppEventConfig == null) return
        if (web2AppUserEventData == null) return

        var shouldSaveData = false
        for (e in web2AppEventConfig!!) {
            // Configs without a flag get one here, so the get below never sees a missing name.
            if (!web2AppUserEventData!!.containsKey(e.tokenName)) web2AppUserEventData!![e.tokenName] = false

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: checkAndFireEvents: name: ${e.tokenName}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: checkAndFireEvents: switch: ${e.switch}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: checkAndFireEvents: maxSecToFire: ${e.maxSecToFire} ${(CoroutineManager.platform.curTimestamp - User.installTimestamp)}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: checkAndFireEvents: numPuzzles: ${e.numPuzzles} ${numPuzzlesCompleted}")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: checkAndFireEvents: minRevenue: ${e.minRevenue} ${adRevenue} ${iapRevenue} ${adRevenue + iapRevenue}")

            // An event is skipped if it already fired, is switched off, is out of its window, or
            // has too few puzzles.
            if (web2AppUserEventData!![e.tokenName] == true) continue
            if (e.switch == 0) continue
            // For example, installTimestamp 1000 and curTimestamp 4700 give 3700. With
            // maxSecToFire 3600 the event is skipped from then on.
            if (CoroutineManager.platform.curTimestamp - User.installTimestamp > e.maxSecToFire) continue
            if (numPuzzlesCompleted < e.numPuzzles) continue

            // For example, flag 2 with ad 0.3 and iap 0.5 gives 0.8. That reaches a minRevenue of
            // 0.75, so the event fires.
            when (e.flag) {
                AD_REV_FLAG -> {
                    if (adRevenue < e.minRevenue) continue
                }

                IAP_REV_FLAG -> {
                    if (iapRevenue < e.minRevenue) continue
                }

                AD_IAP_REV_FLAG -> {
                    if (adRevenue + iapRevenue < e.minRevenue) continue
                }

                // Unknown revenue flags never fire
                else -> continue
            }

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: checkAndFireEvents: firing event")

            shouldSaveData = true
            // The flag is set before the platform call, so later checks cannot fire the event
            // again.
            web2AppUserEventData!![e.tokenName] = true

            // The user's country code is normalised and hashed before it is passed with the event
            // token.
            CoroutineManager.platform.fireAdjustWeb2AppEvent(e.tokenName, Util.getNormalisedAndHashedValue(User.countryCode))
        }

        // Saves once after the loop, however many events fired.
        if (shouldSaveData) Controller.saveData()
    }

    /**
     * Each call adds one puzzle, then rechecks every event.
     */
    fun updatePuzzleProgress() {
        CoroutineManager.scopeFeatures.launch {
            numPuzzlesCompleted++
            checkAndFireEvents()
        }
    }

    /**
     * rev is added as given, so a negative value lowers the total.
     */
    fun updateAdRevenue(rev: Double) {
        CoroutineManager.scopeFeatures.launch {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Web2AppEvents: updateAdRevenue: ${adRevenue} ${rev} ${(adRevenue + rev)}")
            adRevenue += rev
            checkAndFireEvents()
        }
    }

    /**
     * The purchase total feeds both the in-app and the combined revenue checks.
     */
    fun updateIapRevenue(rev: Double) {
        CoroutineManager.scopeFeatures.launch {
            iapRevenue += rev
            checkAndFireEvents()
        }
    }
}
