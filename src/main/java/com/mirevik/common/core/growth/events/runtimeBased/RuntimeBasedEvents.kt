/*
 * Tracks completed puzzles, ad revenue and in-app-purchase revenue, and fires one-shot Facebook,
 * Firebase and Adjust events once a configured rule's thresholds are met. Rules come in through
 * setupConfigAndUserDataForEvents, and loadData restores per-token fired flags and counters from
 * stored JSON. After a load finishes without an exception, initialise starts the feature only if
 * RuntimeBasedEventsRuntimes.loadRuntimes() returns true. The update methods bump a counter on the
 * features scope and rerun checkAndFireEvents, which marks tokens as fired and asks
 * Controller.saveData to persist them; saveData merges the rbe_ keys into the caller's JSON. All
 * counters, maps and flags are shared fields of this object, mutated from coroutines launched on
 * CoroutineManager.scopeFeatures.
 */
package com.mirevik.common.core.growth.events.runtimeBased

import com.mirevik.common.core.Controller
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.User
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object RuntimeBasedEvents {
    /**
     * Values compared with each rule's flag to pick which revenue total must reach minRevenue.
     */
    private const val AD_REV_FLAG = 0
    private const val IAP_REV_FLAG = 1
    private const val AD_IAP_REV_FLAG = 2

    /**
     * Null until loadData or setupConfigAndUserDataForEvents creates it; each loadData run past
     * its guard replaces it with a fresh empty list, dropping rules added earlier.
     */
    private var runtimeBasedEventConfig: MutableList<RuntimeBasedEventConfig>? = null

    /**
     * Token name to whether that event has already fired; keys are added as false and flipped to
     * true once fired, and the whole map is written back by saveData.
     */
    private var facebookUserEventData: MutableMap<String, Boolean>? = null
    private var firebaseUserEventData: MutableMap<String, Boolean>? = null
    private var adjustUserEventData: MutableMap<String, Boolean>? = null

    /**
     * Set only by initialise after loadRuntimes succeeds; checkAndFireEvents does nothing while it
     * is false.
     */
    @Volatile
    private var featureRunning = false

    private var numPuzzlesCompleted = 0

    private var adRevenue = 0.0
    private var iapRevenue = 0.0

    /**
     * Set only after loadData completes without an exception; until then saveData returns its
     * input unchanged.
     */
    @Volatile
    private var initDone = false

    /**
     * A call is skipped only when both initDone and featureRunning are true, so a failed
     * loadRuntimes lets a later call retry. With null data, the maps end up empty, the counters
     * are kept and the feature still initialises.
     */
    internal fun loadData(data: JsonObject?) {
        CoroutineManager.scopeFeatures.launch {
            if (initDone && featureRunning) {
                return@launch
            }
            runtimeBasedEventConfig = mutableListOf()
            facebookUserEventData = mutableMapOf()
            firebaseUserEventData = mutableMapOf()
            adjustUserEventData = mutableMapOf()
            try {
                if (data != null) {
                    // A value that is not a boolean, such as the string "yes", becomes false. A
                    // key that is not a JSON object or a primitive makes jsonObject or
                    // jsonPrimitive throw, which lands in the catch below.
                    data["rbe_fb_events"]?.jsonObject?.let {
                        facebookUserEventData =
                            it.mapValues { it.value.jsonPrimitive.booleanOrNull ?: false }.toMutableMap()
                    }
                    data["rbe_adwords_events"]?.jsonObject?.let {
                        firebaseUserEventData =
                            it.mapValues { it.value.jsonPrimitive.booleanOrNull ?: false }.toMutableMap()
                    }
                    data["rbe_adjust_events"]?.jsonObject?.let {
                        adjustUserEventData =
                            it.mapValues { it.value.jsonPrimitive.booleanOrNull ?: false }.toMutableMap()
                    }
                    // Stored counts are added to those gathered by the update calls before the
                    // first successful load; a later load keeps the live counts.
                    if (!initDone) {
                        // For example, 3 puzzles counted before the first load plus a stored
                        // rbe_npc of 5 gives 8.
                        numPuzzlesCompleted += data["rbe_npc"]?.jsonPrimitive?.intOrNull ?: 0
                        adRevenue += data["rbe_adrev"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                        iapRevenue += data["rbe_iaprev"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    }
                    if (Util.shouldLog()) platformLog(
                        "MireVikSDK: Kmp: RuntimeBasedEvents: loadData: facebookUserEventData: $facebookUserEventData"
                    )
                    if (Util.shouldLog()) platformLog(
                        "MireVikSDK: Kmp: RuntimeBasedEvents: loadData: firebaseUserEventData: $firebaseUserEventData"
                    )
                    if (Util.shouldLog()) platformLog(
                        "MireVikSDK: Kmp: RuntimeBasedEvents: loadData: adjustUserEventData: $adjustUserEventData"
                    )
                    if (Util.shouldLog()) platformLog(
                        "MireVikSDK: Kmp: RuntimeBasedEvents: loadData: numPuzzlesCompleted: $numPuzzlesCompleted"
                    )
                    if (Util.shouldLog()) platformLog(
                        "MireVikSDK: Kmp: RuntimeBasedEvents: loadData: adRevenue: $adRevenue"
                    )
                    if (Util.shouldLog()) platformLog(
                        "MireVikSDK: Kmp: RuntimeBasedEvents: loadData: iapRevenue: $iapRevenue"
                    )
                }
            } catch (e: Exception) {
                // Returning here leaves initDone false, so saveData keeps passing its input
                // through and a later loadData can try again.
                platformLog("MireVikSDK: Kmp: RuntimeBasedEvents: loadData: exception: $e")
                return@launch
            }
            // Only reached when parsing succeeded or data was null.
            initDone = true
            initialise()
        }
    }

    /**
     * Runs in the features scope's context, so it reads the counters and maps there rather than on
     * the caller's context.
     */
    internal suspend fun saveData(
        data: JsonObject
    ): JsonObject = withContext(CoroutineManager.scopeFeatures.coroutineContext) {
        if (!initDone) {
            return@withContext data
        }
        try {
            val rbeData = buildJsonObject {
                put("rbe_fb_events", buildJsonObject {
                    facebookUserEventData?.forEach { put(it.key, JsonPrimitive(it.value)) }
                })
                put("rbe_adwords_events", buildJsonObject {
                    firebaseUserEventData?.forEach { put(it.key, JsonPrimitive(it.value)) }
                })
                put("rbe_adjust_events", buildJsonObject {
                    adjustUserEventData?.forEach { put(it.key, JsonPrimitive(it.value)) }
                })
                put("rbe_npc", JsonPrimitive(numPuzzlesCompleted))
                put("rbe_adrev", JsonPrimitive(adRevenue))
                put("rbe_iaprev", JsonPrimitive(iapRevenue))
            }
            if (Util.shouldLog()) platformLog(
                "MireVikSDK: Kmp: RuntimeBasedEvents: saveData: ${Json.encodeToString(JsonObject.serializer(), rbeData)}"
            )
            // Map plus lets keys on the right win, so any old rbe_ entries in data are replaced;
            // e.g. data with rbe_npc 2 and the live count 7 saves 7.
            return@withContext JsonObject(data + rbeData)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: RuntimeBasedEvents: saveData: exception: $e")
            return@withContext data
        }
    }

    /**
     * If loadRuntimes returns false, featureRunning stays false and no event fires until a later
     * loadData succeeds in starting it.
     */
    private fun initialise() {
        if (!RuntimeBasedEventsRuntimes.loadRuntimes()) {
            return
        }
        featureRunning = true
        checkAndFireEvents()
    }

    /**
     * Appends one rule per call, so repeated calls give duplicate rules. Null token names are
     * stored as empty strings, which the isValidString checks later skip.
     */
    internal fun setupConfigAndUserDataForEvents(
        fb: String?,
        adw: String?,
        adj: String?,
        s: Int,
        t: Long,
        k: String,
        p: Int,
        r: Double,
        f: Int
    ) {
        // Creates the collections lazily so rules can be registered whether or not loadData has
        // run.
        if (runtimeBasedEventConfig == null) {
            runtimeBasedEventConfig = mutableListOf()
        }
        runtimeBasedEventConfig!!.add(
            RuntimeBasedEventConfig(
                fb ?: "",
                adw ?: "",
                adj ?: "",
                s,
                t,
                k,
                p,
                r,
                f
            )
        )
        if (facebookUserEventData == null) {
            facebookUserEventData = mutableMapOf()
        }
        if (firebaseUserEventData == null) {
            firebaseUserEventData = mutableMapOf()
        }
        if (adjustUserEventData == null) {
            adjustUserEventData = mutableMapOf()
        }
        // Existing keys are left alone so a true flag restored by loadData is not reset to false.
        if (fb.isValidString()) {
            if (!facebookUserEventData!!.containsKey(fb)) {
                facebookUserEventData!![fb!!] = false
            }
        }
        if (adw.isValidString()) {
            if (!firebaseUserEventData!!.containsKey(adw)) {
                firebaseUserEventData!![adw!!] = false
            }
        }
        if (adj.isValidString()) {
            if (!adjustUserEventData!!.containsKey(adj)) {
                adjustUserEventData!![adj!!] = false
            }
        }
        if (Util.shouldLog()) platformLog(
            "MireVikSDK: Kmp: RuntimeBasedEvents: setupConfigAndUserDataForEvents: runtimeBasedEventConfig: $runtimeBasedEventConfig"
        )
        if (Util.shouldLog()) platformLog(
            "MireVikSDK: Kmp: RuntimeBasedEvents: setupConfigAndUserDataForEvents: facebookUserEventData: $facebookUserEventData"
        )
        if (Util.shouldLog()) platformLog(
            "MireVikSDK: Kmp: RuntimeBasedEvents: setupConfigAndUserDataForEvents: firebaseUserEventData: $firebaseUserEventData"
        )
        if (Util.shouldLog()) platformLog(
            "MireVikSDK: Kmp: RuntimeBasedEvents: setupConfigAndUserDataForEvents: adjustUserEventData: $adjustUserEventData"
        )
    }

    /**
     * Returns at once unless the feature is running and every collection exists. Otherwise each
     * rule must pass its switch, time window, puzzle count and revenue check before its tokens
     * fire.
     */
    private fun checkAndFireEvents() {
        if (!featureRunning) {
            return
        }
        if (runtimeBasedEventConfig == null || facebookUserEventData == null || firebaseUserEventData == null || adjustUserEventData == null) {
            return
        }
        var saveDataRequired = false
        // Token keys are added here as well, so rules whose names were added without a map entry
        // still get one.
        for (rbeConfig in runtimeBasedEventConfig!!) {
            if (rbeConfig.facebookTokenName.isValidString()) {
                if (!facebookUserEventData!!.containsKey(rbeConfig.facebookTokenName)) {
                    facebookUserEventData!![rbeConfig.facebookTokenName] = false
                }
            }
            if (rbeConfig.firebaseTokenName.isValidString()) {
                if (!firebaseUserEventData!!.containsKey(rbeConfig.firebaseTokenName)) {
                    firebaseUserEventData!![rbeConfig.firebaseTokenName] = false
                }
            }
            if (rbeConfig.adjustTokenName.isValidString()) {
                if (!adjustUserEventData!!.containsKey(rbeConfig.adjustTokenName)) {
                    adjustUserEventData!![rbeConfig.adjustTokenName] = false
                }
            }
            if (Util.shouldLog()) platformLog(
                "MireVikSDK: Kmp: RuntimeBasedEvents: checkAndFireEvents: " +
                        "name: ${rbeConfig.facebookTokenName} ${rbeConfig.firebaseTokenName} ${rbeConfig.adjustTokenName}"
            )
            if (Util.shouldLog()) platformLog(
                "MireVikSDK: Kmp: RuntimeBasedEvents: checkAndFireEvents: switch: ${rbeConfig.switch}"
            )
            if (Util.shouldLog()) platformLog(
                "MireVikSDK: Kmp: RuntimeBasedEvents: checkAndFireEvents: " +
                        "maxSecToFire: ${rbeConfig.maxSecToFire} ${CoroutineManager.platform.curTimestamp - User.installTimestamp}"
            )
            if (Util.shouldLog()) platformLog(
                "MireVikSDK: Kmp: RuntimeBasedEvents: checkAndFireEvents: numPuzzles: ${rbeConfig.numPuzzles} $numPuzzlesCompleted"
            )
            if (Util.shouldLog()) platformLog(
                "MireVikSDK: Kmp: RuntimeBasedEvents: checkAndFireEvents: " +
                        "minRevenue: ${rbeConfig.minRevenue} $adRevenue $iapRevenue ${adRevenue + iapRevenue}"
            )
            if (rbeConfig.switch == 0) {
                continue
            }
            // Rules stop firing once the time since install exceeds maxSecToFire; e.g. install
            // 1000, now 4600 and max 3600 is not greater, so the rule still fires.
            if (CoroutineManager.platform.curTimestamp - User.installTimestamp > rbeConfig.maxSecToFire) {
                continue
            }
            // Inclusive: a rule needing 5 puzzles fires once the count reaches 5.
            if (numPuzzlesCompleted < rbeConfig.numPuzzles) {
                continue
            }
            // The flag selects which revenue is compared against the minimum; unknown flags never fire
            if (rbeConfig.flag == AD_REV_FLAG) {
                if (adRevenue < rbeConfig.minRevenue) {
                    continue
                }
            } else if (rbeConfig.flag == IAP_REV_FLAG) {
                if (iapRevenue < rbeConfig.minRevenue) {
                    continue
                }
            } else if (rbeConfig.flag == AD_IAP_REV_FLAG) {
                if (adRevenue + iapRevenue < rbeConfig.minRevenue) {
                    continue
                }
            } else {
                continue
            }
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: RuntimeBasedEvents: checkAndFireEvents: firing event")
            // A token fires only while its flag is false, so a token shared by several rules, or
            // by duplicate rules, fires once. The flag is set before the platform call.
            if (rbeConfig.facebookTokenName.isValidString()) {
                if (facebookUserEventData!![rbeConfig.facebookTokenName] == false) {
                    saveDataRequired = true
                    facebookUserEventData!![rbeConfig.facebookTokenName] = true
                    CoroutineManager.platform.fireFacebookEvent(rbeConfig.facebookTokenName)
                }
            }
            if (rbeConfig.firebaseTokenName.isValidString()) {
                if (firebaseUserEventData!![rbeConfig.firebaseTokenName] == false) {
                    saveDataRequired = true
                    firebaseUserEventData!![rbeConfig.firebaseTokenName] = true
                    CoroutineManager.platform.fireFirebaseEvent(rbeConfig.firebaseTokenName)
                }
            }
            if (rbeConfig.adjustTokenName.isValidString()) {
                if (adjustUserEventData!![rbeConfig.adjustTokenName] == false) {
                    saveDataRequired = true
                    adjustUserEventData!![rbeConfig.adjustTokenName] = true
                    CoroutineManager.platform.fireAdjustEvent(rbeConfig.adjustTokenName)
                }
            }
        }
        // Saved once per pass, after all rules have been checked, and only when at least one token
        // flipped to true.
        if (saveDataRequired) {
            Controller.saveData()
        }
    }

    /**
     * Each call counts one puzzle on the features scope and rechecks every rule.
     */
    fun updatePuzzleProgress() {
        CoroutineManager.scopeFeatures.launch {
            // Counters still grow before the feature is running, and a load with non-null data
            // adds the stored values to them.
            numPuzzlesCompleted++
            checkAndFireEvents()
        }
    }

    /**
     * Adds the amount and rechecks the rules; the sum is what rules with the ad or combined flag
     * compare against.
     */
    fun updateAdRevenue(rev: Double) {
        CoroutineManager.scopeFeatures.launch {
            if (Util.shouldLog()) platformLog(
                "MireVikSDK: Kmp: RuntimeBasedEvents: updateAdRevenue: $adRevenue $rev ${adRevenue + rev}"
            )
            adRevenue += rev
            checkAndFireEvents()
        }
    }

    /**
     * Adds the amount and rechecks the rules; the sum feeds rules with the in-app-purchase or
     * combined flag.
     */
    fun updateIapRevenue(rev: Double) {
        CoroutineManager.scopeFeatures.launch {
            iapRevenue += rev
            checkAndFireEvents()
        }
    }
}
