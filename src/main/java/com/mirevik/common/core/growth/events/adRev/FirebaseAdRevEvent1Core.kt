/*
 * Turns individual ad revenue reports into batched analytics events: each configured event counts
 * banner, interstitial and rewarded video impressions and sums their revenue, then fires once a
 * type's count reaches its threshold. loadData must run first: it restores stored per-event
 * progress, registers a fixed list of events and then any extra events from runtime data, and only
 * then sets featureRunning so updateAdRevenue starts counting. Each revenue update adds to the
 * progress map and calls checkAndFireEvents, which fires, resets the counters and asks Controller
 * to persist. saveData writes the same map back under "firebase_event1" in the shape loadData
 * reads.
 */
package com.mirevik.common.core.growth.events.adRev

import com.mirevik.common.core.Controller
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import com.mirevik.common.supplemental.user.User
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

object FirebaseAdRevEvent1Core {
    /**
     * Event definitions in registration order: the fixed ones from initialise first, then any from
     * runtime data. Entries are appended, never replaced, so one name may appear more than once.
     */
    private var firebaseAdRevEvent1Config: MutableList<FirebaseAdRevEvent1Config>? = null
    /**
     * Running counts and revenue sums keyed by event name. It survives restarts through saveData
     * and loadData, so thresholds can be reached across sessions.
     */
    private var firebaseAdRevEvent1Progress: MutableMap<String, FirebaseAdRevEvent1Progress>? = null
    /**
     * initDone means stored progress was restored; featureRunning means events are registered.
     * Once both are true, loadData only registers the runtime events, if they were not yet.
     */
    @Volatile private var initDone: Boolean = false
    @Volatile private var featureRunning: Boolean = false
    /**
     * Set only when FirebaseAdRevEvent1Runtimes.loadRuntimes returns true. While it is false,
     * every later loadData call retries the runtime load.
     */
    @Volatile private var runtimeEventsLoaded: Boolean = false

    /**
     * One event definition. A switch of 0 turns the event off, and a count below 1 turns off
     * counting for that ad type. The weight scales the fired revenue, chosen by whether the user
     * is a reinstall user.
     */
    private data class FirebaseAdRevEvent1Config(
        val eventName: String = "",
        val switch: Int = 0,
        val numBn: Int = 0,
        val numIt: Int = 0,
        val numRv: Int = 0,
        val installWeight: Double = 1.0,
        val reInstallWeight: Double = 1.0,
    )

    /**
     * Mutable progress for one event. The counts and sums are reset to zero separately for each ad
     * type when that type fires.
     */
    private data class FirebaseAdRevEvent1Progress(
        var numBn: Int = 0,
        var numIt: Int = 0,
        var numRv: Int = 0,
        var bnRev: Double = 0.0,
        var itRev: Double = 0.0,
        var rvRev: Double = 0.0,
    )

    /**
     * Restores progress and starts the feature inside a coroutine on scopeFeatures, so the caller
     * returns before any of this has run. Later calls after a successful start only retry the
     * runtime events.
     */
    internal fun loadData(data: JsonObject?) {
        CoroutineManager.scopeFeatures.launch {

            // Both flags are set on the first successful pass, because initialise sets
            // featureRunning right away. A repeat call therefore skips the reset below and keeps
            // the progress counted in memory.
            if (initDone && featureRunning) {
                // The runtimes may arrive after the start (a fresh install has none until the
                // first download): register their events then.
                if (!runtimeEventsLoaded) runtimeEventsLoaded = FirebaseAdRevEvent1Runtimes.loadRuntimes()
                return@launch
            }

            // Starts from empty collections, so a repeat load does not append a second copy of the
            // fixed events to the config list.
            firebaseAdRevEvent1Config = mutableListOf()
            firebaseAdRevEvent1Progress = mutableMapOf()

            try {

                // With null data, or no "firebase_event1" key, progress stays empty and initialise
                // later adds a zeroed record for each event.
                data?.let { userDataAll ->
                    // restore state
                    userDataAll.get("firebase_event1")?.jsonObject?.let { userData ->
                        val tempMap: MutableMap<String, FirebaseAdRevEvent1Progress> =
                            mutableMapOf()

                        for (i in userData) {
                            // Every stored value must be a JSON object. Any other shape throws,
                            // and the catch below abandons the whole restore. Missing or
                            // non-numeric fields read as 0 or 0.0.
                            i.value.jsonObject.let { jo ->
                                tempMap[i.key] =
                                    FirebaseAdRevEvent1Progress(
                                        jo["bn"]?.jsonPrimitive?.intOrNull ?: 0,
                                        jo["it"]?.jsonPrimitive?.intOrNull ?: 0,
                                        jo["rv"]?.jsonPrimitive?.intOrNull ?: 0,
                                        jo["bnRev"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                                        jo["itRev"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                                        jo["rvRev"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                                    )
                            }
                        }

                        // Create a separate copy of the temporary map and assign it to the main map
                        firebaseAdRevEvent1Progress = tempMap.toMutableMap()
                    }

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: loadData: firebaseAdRevEvent1Progress: $firebaseAdRevEvent1Progress")
                    }
                }
            } catch (e: Exception) {
                // On failure initDone stays false, so saveData passes data through unchanged and
                // updateAdRevenue ignores revenue, because featureRunning also stays false. The
                // next loadData starts over.
                platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: loadData: exception: $e")
                return@launch
            }

            // Set before initialise, so a save triggered by an event fired during initialise
            // already writes progress.
            initDone = true

            initialise()
        }

    }

    /**
     * Returns the given save object with this feature's progress added under "firebase_event1". It
     * runs in scopeFeatures' context, the same context that loadData and updateAdRevenue use to
     * change the progress map.
     */
    internal suspend fun saveData(data: JsonObject): JsonObject {
        return withContext(CoroutineManager.scopeFeatures.coroutineContext) {
            // Before a successful restore there is no progress worth writing, and overwriting the
            // stored key could lose the saved counts.
            if (!initDone) {
                return@withContext data
            }

            try {
                // The keys bn, it, rv, bnRev, itRev and rvRev must match the ones loadData reads,
                // or restored counts fall back to zero.
                val data_new = buildJsonObject {
                    firebaseAdRevEvent1Progress?.forEach { (key, value) ->
                        put(key, buildJsonObject {
                            put("bn", value.numBn)
                            put("it", value.numIt)
                            put("rv", value.numRv)
                            put("bnRev", value.bnRev)
                            put("itRev", value.itRev)
                            put("rvRev", value.rvRev)
                        })
                    }
                }

                var data_main = buildJsonObject {
                    put("firebase_event1", data_new)
                }

                // save state
                if (Util.shouldLog()) {
                    val jsonString = Json.encodeToString(JsonObject.serializer(), data_main)
                    platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: saveData: firebaseAdRevEvent1Progress: $jsonString")
                }

                // Map plus lets the right-hand side win, so "firebase_event1" replaces any older
                // value while every other key in data is kept.
                data_main = JsonObject(data + data_main)

                data_main
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: saveData: exception: $e")

                // On any failure the caller gets its input back unchanged rather than a partial
                // object.
                data
            }
        }
    }

    /**
     * Registers the fixed events and marks the feature running, then adds the runtime events and
     * fires any event whose restored counts already reach their thresholds. The arguments are
     * name, switch, banner count, interstitial count, rewarded video count, install weight and
     * reinstall weight.
     */
    private fun initialise() {
        // All three counts are 1 and both weights are 1.0, so every counted impression of any type
        // fires this event at once with that impression's full revenue.
        setupConfigAndUserDataForEvents(
            "event1_rev11", // unique event name
            1, // enable/disable
            1, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            1.0, // weight value for reinstall user
        )

        // Banners fire after 5 impressions, while interstitials and rewarded videos fire after
        // each one. For example, five banners at 0.002 each send 0.01 for an install user but 0.0
        // for a reinstall user, whose weight is 0.0.
        setupConfigAndUserDataForEvents(
            "event1_rev1_hc", // unique event name
            1, // enable/disable
            5, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.0, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev2_hc", // unique event name
            1, // enable/disable
            5, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.2, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev3_hc", // unique event name
            1, // enable/disable
            5, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.4, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev4_hc", // unique event name
            1, // enable/disable
            5, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.6, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev5_hc", // unique event name
            1, // enable/disable
            5, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.8, // weight value for reinstall user
        )
        // Same pattern as the group above with a banner threshold of 10; the reinstall weight
        // again steps 0.0, 0.2, 0.4, 0.6 and 0.8 across the next events.
        setupConfigAndUserDataForEvents(
            "event1_rev6_hc", // unique event name
            1, // enable/disable
            10, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.0, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev7_hc", // unique event name
            1, // enable/disable
            10, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.2, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev8_hc", // unique event name
            1, // enable/disable
            10, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.4, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev9_hc", // unique event name
            1, // enable/disable
            10, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.6, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev10_hc", // unique event name
            1, // enable/disable
            10, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.8, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev11_hc", // unique event name
            1, // enable/disable
            20, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.0, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev12_hc", // unique event name
            1, // enable/disable
            20, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.2, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev13_hc", // unique event name
            1, // enable/disable
            20, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.4, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev14_hc", // unique event name
            1, // enable/disable
            20, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.6, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev15_hc", // unique event name
            1, // enable/disable
            20, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.8, // weight value for reinstall user
        )
        // Banner threshold 10, interstitials fire every second impression and rewarded videos
        // every one. The next two events move the 2 to rewarded videos and then to both.
        setupConfigAndUserDataForEvents(
            "event1_rev16_hc", // unique event name
            1, // enable/disable
            10, // num of impressions to trigger event
            2,
            1,
            1.0, // weight value for install user
            0.0, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev17_hc", // unique event name
            1, // enable/disable
            10, // num of impressions to trigger event
            1,
            2,
            1.0, // weight value for install user
            0.0, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev18_hc", // unique event name
            1, // enable/disable
            10, // num of impressions to trigger event
            2,
            2,
            1.0, // weight value for install user
            0.0, // weight value for reinstall user
        )
        setupConfigAndUserDataForEvents(
            "event1_rev19_hc", // unique event name
            1, // enable/disable
            1, // num of impressions to trigger event
            1,
            1,
            1.0, // weight value for install user
            0.0, // weight value for reinstall user
        )
        // The weights are reversed here, so install users always get 0.0 as the event value and
        // only reinstall users get the summed revenue.
        setupConfigAndUserDataForEvents(
            "event1_rev20_hc", // unique event name
            1, // enable/disable
            1, // num of impressions to trigger event
            1,
            1,
            0.0, // weight value for install user
            1.0, // weight value for reinstall user
        )

        // Must be set before checkAndFireEvents, which returns at once while the flag is false.
        featureRunning = true

        // load runtime data
        runtimeEventsLoaded = FirebaseAdRevEvent1Runtimes.loadRuntimes()

        // Handles thresholds met by restored counts without waiting for a new revenue report.
        checkAndFireEvents()
    }

    /**
     * Appends one event definition and makes sure a progress record exists for it. It is called
     * for the fixed events and for each runtime entry.
     */
    private fun setupConfigAndUserDataForEvents(
        eventName: String?,
        switch: Int,
        numBn: Int,
        numIt: Int,
        numRv: Int,
        installWeight: Double,
        reinstallWeight: Double,
    ) {

        @Suppress("TooGenericExceptionCaught")
        try {
            // The null checks only matter if this runs before loadData has created the
            // collections.
            if (firebaseAdRevEvent1Config == null) {
                firebaseAdRevEvent1Config = mutableListOf<FirebaseAdRevEvent1Config>()
            }
            // No check for an existing name. A repeated name gets a second config entry that
            // shares the same progress record.
            firebaseAdRevEvent1Config!!.add(
                FirebaseAdRevEvent1Config(
                    eventName ?: "",
                    switch,
                    numBn,
                    numIt,
                    numRv,
                    installWeight,
                    reinstallWeight,
                ),
            )

            if (firebaseAdRevEvent1Progress == null) {
                firebaseAdRevEvent1Progress = mutableMapOf<String, FirebaseAdRevEvent1Progress>()
            }

            // add event to user data progress; if it already exists then it is kept as is
            if (eventName.isValidString()) {
                if (!firebaseAdRevEvent1Progress!!.containsKey(eventName) ||
                    firebaseAdRevEvent1Progress!![eventName] == null
                ) {
                    firebaseAdRevEvent1Progress!![eventName!!] =
                        FirebaseAdRevEvent1Progress(
                            0,
                            0,
                            0,
                            0.0,
                            0.0,
                            0.0,
                        )
                }
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: setupConfigAndUserDataForEvents: firebaseAdRevEvent1Config: $firebaseAdRevEvent1Config")
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: setupConfigAndUserDataForEvents: firebaseAdRevEvent1Progress: $firebaseAdRevEvent1Progress")
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: setupConfigAndUserDataForEvents: exception: $e")
        }
    }

    /**
     * Goes through every config, fires each ad type whose threshold is met, and resets that type's
     * counts. It requests one save at the end if anything fired.
     */
    private fun checkAndFireEvents() {
        if (!featureRunning) {
            return
        }

        var anyEventFired = false

        // Both collections are null only before the first loadData, so nothing fires then.
        if (firebaseAdRevEvent1Config != null && firebaseAdRevEvent1Progress != null) {
            firebaseAdRevEvent1Config!!.forEach {
                @Suppress("TooGenericExceptionCaught")
                try {

                    // Re-creates a missing progress record, so the reads below see zeros instead
                    // of missing entries.
                    if (it.eventName.isValidString()) {
                        if (!firebaseAdRevEvent1Progress!!.containsKey(it.eventName) ||
                            firebaseAdRevEvent1Progress!![it.eventName] == null
                        ) {
                            firebaseAdRevEvent1Progress!![it.eventName] =
                                FirebaseAdRevEvent1Progress(
                                    0,
                                    0,
                                    0,
                                    0.0,
                                    0.0,
                                    0.0,
                                )
                        }
                    }

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: name: ${it.eventName}")
                    }

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: switch: ${it.switch}")
                    }

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: numBNs: ${it.numBn} ${firebaseAdRevEvent1Progress!![it.eventName]?.numBn ?: 0}")
                    }

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: numITs: ${it.numIt} ${firebaseAdRevEvent1Progress!![it.eventName]?.numIt ?: 0}")
                    }

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: numRVs: ${it.numRv} ${firebaseAdRevEvent1Progress!![it.eventName]?.numRv ?: 0}")
                    }

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: installWeight: ${it.installWeight}")
                    }

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: re-installWeight: ${it.reInstallWeight}")
                    }

                    // Disabled events are logged but are never checked or fired.
                    if (it.switch == 0) {
                        return@forEach
                    }

                    val numBNsNeeded = it.numBn
                    val numITsNeeded = it.numIt
                    val numRVsNeeded = it.numRv
                    val numBNsShown = firebaseAdRevEvent1Progress!![it.eventName]?.numBn ?: 0
                    val numITsShown = firebaseAdRevEvent1Progress!![it.eventName]?.numIt ?: 0
                    val numRVsShown = firebaseAdRevEvent1Progress!![it.eventName]?.numRv ?: 0
                    val totalBNRev =
                        firebaseAdRevEvent1Progress!![it.eventName]?.bnRev ?: 0.0
                    val totalITRev =
                        firebaseAdRevEvent1Progress!![it.eventName]?.itRev ?: 0.0
                    val totalRVRev =
                        firebaseAdRevEvent1Progress!![it.eventName]?.rvRev ?: 0.0
                    // The weight is read from User for every config on every check, so a change in
                    // reinstall status applies to the next firing.
                    val weight =
                        if (User.isReInstallUser) {
                            it.reInstallWeight
                        } else {
                            it.installWeight
                        }

                    // The range holds only when 1 <= needed <= shown. Needed 5 and shown 5 fires,
                    // shown 4 does not, and needed 0 never fires. Each type fires separately under
                    // the same event name, so one check can send up to three events.
                    if (numBNsNeeded in 1..numBNsShown) {
                        CoroutineManager.platform.fireFirebaseEvent(it.eventName, totalBNRev * weight)

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: firing event for banners: ${it.eventName} $numBNsNeeded $numBNsShown $totalBNRev $weight")
                        }

                        // Resets only this ad type, and only after the event is sent. Revenue
                        // beyond the threshold in the same batch is included in the value and not
                        // carried over.
                        firebaseAdRevEvent1Progress!![it.eventName]?.numBn = 0
                        firebaseAdRevEvent1Progress!![it.eventName]?.bnRev = 0.0
                        anyEventFired = true
                    }

                    if (numITsNeeded in 1..numITsShown) {
                        CoroutineManager.platform.fireFirebaseEvent(it.eventName, totalITRev * weight)

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: firing event for interstitials: ${it.eventName} $numITsNeeded $numITsShown $totalITRev $weight")
                        }

                        firebaseAdRevEvent1Progress!![it.eventName]?.numIt = 0
                        firebaseAdRevEvent1Progress!![it.eventName]?.itRev = 0.0
                        anyEventFired = true
                    }

                    if (numRVsNeeded in 1..numRVsShown) {
                        CoroutineManager.platform.fireFirebaseEvent(it.eventName, totalRVRev * weight)

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: firing event for rewarded videos: ${it.eventName} $numRVsNeeded $numRVsShown $totalRVRev $weight")
                        }

                        firebaseAdRevEvent1Progress!![it.eventName]?.numRv = 0
                        firebaseAdRevEvent1Progress!![it.eventName]?.rvRev = 0.0
                        anyEventFired = true
                    }
                } catch (e: Exception) {
                    platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: checkAndFireEvents: exception: $e")
                }
            }

            // A single save covers all events fired in this pass.
            if (anyEventFired) {
                // save data
                Controller.saveData()
            }
        }
    }

    /**
     * Records one ad impression's revenue and fires events whose thresholds are now met.
     * adPlacement must be exactly "banner", "interstitial" or "rewarded_video"; any other value
     * changes no counts but still triggers the check.
     */
    internal fun updateAdRevenue(adPlacement: String, rev: Double) {
        if (!featureRunning) {
            return
        }

        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Core: updateAdRevenue: $adPlacement $rev")
        }

        CoroutineManager.scopeFeatures.launch {
            // Sent for every reported impression before any config is looked at, whatever the
            // placement and the event switches.
            CoroutineManager.platform.fireFirebaseEvent("event1_rev10", rev)

            if (firebaseAdRevEvent1Config != null && firebaseAdRevEvent1Progress != null) {
                firebaseAdRevEvent1Config!!.forEach {
                    @Suppress("TooGenericExceptionCaught")
                    try {

                        if (it.eventName.isValidString()) {
                            if (!firebaseAdRevEvent1Progress!!.containsKey(it.eventName) ||
                                firebaseAdRevEvent1Progress!![it.eventName] == null
                            ) {
                                firebaseAdRevEvent1Progress!![it.eventName] =
                                    FirebaseAdRevEvent1Progress(
                                        0,
                                        0,
                                        0,
                                        0.0,
                                        0.0,
                                        0.0,
                                    )
                            }
                        }

                        // A disabled event does not accumulate, so switching it on later starts
                        // from whatever count was stored before.
                        if (it.switch == 0) {
                            return@forEach
                        }

                        // The lookup can only be null for an empty name, since a record was just
                        // ensured for valid names. Such configs never accumulate.
                        firebaseAdRevEvent1Progress!![it.eventName]?.let { progress ->
                            when (adPlacement) {
                                "banner" -> {
                                    // A threshold below 1 means this event ignores that ad type,
                                    // so its count and revenue stay at zero.
                                    if (it.numBn < 1) {
                                        return@forEach
                                    }
                                    progress.numBn += 1
                                    progress.bnRev += rev
                                }
                                "interstitial" -> {
                                    if (it.numIt < 1) {
                                        return@forEach
                                    }
                                    progress.numIt += 1
                                    progress.itRev += rev
                                }
                                "rewarded_video" -> {
                                    if (it.numRv < 1) {
                                        return@forEach
                                    }
                                    progress.numRv += 1
                                    progress.rvRev += rev
                                }
                            }
                        }
                    } catch (e: Exception) {
                        platformLog(
                            "MireVikSDK: Kmp: FirebaseAdRevEvent1Core: updateAdRevenue: exception: $e",
                        )
                    }
                }

                // Runs in the same coroutine right after the counts change, so a threshold reached
                // by this impression fires now.
                checkAndFireEvents()
            }
        }
    }

    /**
     * Loads extra event definitions from runtime data and registers them through
     * setupConfigAndUserDataForEvents, after the fixed ones.
     */
    private object FirebaseAdRevEvent1Runtimes {
        /**
         * These lists are filled from the runtime JSON keys "e", "s", "bn", "it", "rv", "ins_wt"
         * and "rins_wt". Entry i of each list forms one event, so all must have equal lengths.
         */
        lateinit var e: List<String>
        lateinit var s: List<Int>
        lateinit var bn: List<Int>
        lateinit var it: List<Int>
        lateinit var rv: List<Int>
        lateinit var installWeight: List<Double>
        lateinit var reInstallWeight: List<Double>

        /**
         * Returns true only when the data parsed, the list lengths matched and every entry was
         * registered. All other outcomes return false.
         */
        fun loadRuntimes(): Boolean {
            val runtimeData = RuntimeManager.getRuntimeData("firebase_ad_rev_event1")
            // An empty runtime string is treated as no data and skips straight to false.
            if (runtimeData != "") {
                @Suppress("TooGenericExceptionCaught")
                try {
                    // runCatching turns malformed JSON, or a root that is not an object, into a
                    // failure result instead of an exception, and that leads to false.
                    val jsonObject = runCatching {
                        Json.parseToJsonElement(runtimeData).jsonObject
                    }
                    if (jsonObject.isSuccess) {
                        val runtimeJson = jsonObject.getOrThrow()

                        // Each value is a single string that Util's parse helpers turn into a
                        // list, with "^" passed as the delimiter argument. A missing key passes an
                        // empty string instead.
                        e = Util.parseStringToStringList(runtimeJson["e"]?.jsonPrimitive?.contentOrNull ?: "", "^")
                        s = Util.parseStringToIntList(runtimeJson["s"]?.jsonPrimitive?.contentOrNull ?: "", "^")
                        bn = Util.parseStringToIntList(runtimeJson["bn"]?.jsonPrimitive?.contentOrNull ?: "", "^")
                        it = Util.parseStringToIntList(runtimeJson["it"]?.jsonPrimitive?.contentOrNull ?: "", "^")
                        rv = Util.parseStringToIntList(runtimeJson["rv"]?.jsonPrimitive?.contentOrNull ?: "", "^")
                        installWeight = Util.parseStringToDoubleList(runtimeJson["ins_wt"]?.jsonPrimitive?.contentOrNull ?: "", "^")
                        reInstallWeight = Util.parseStringToDoubleList(runtimeJson["rins_wt"]?.jsonPrimitive?.contentOrNull ?: "", "^")

                        // validate lengths
                        val lengths = listOf(e.size, s.size, bn.size, it.size, rv.size, installWeight.size, reInstallWeight.size)
                        // Any mismatch in list lengths rejects the whole set, so no entry is
                        // registered from partial data.
                        if (lengths.toSet().size > 1) {
                            return false
                        }

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Runtimes: loadRuntimes: event names: $e")
                        }

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Runtimes: loadRuntimes: switches: $s")
                        }

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Runtimes: loadRuntimes: bn: $bn")
                        }

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Runtimes: loadRuntimes: it: $it")
                        }

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Runtimes: loadRuntimes: rv: $rv")
                        }

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Runtimes: loadRuntimes: installWeight: $installWeight")
                        }

                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Runtimes: loadRuntimes: reInstallWeight: $reInstallWeight")
                        }

                        // Loops over indexes of the switch list; the length check makes every
                        // other list the same size.
                        for (index in 0 until s.size) {
                            setupConfigAndUserDataForEvents(
                                if (e[index].isValidString()) e[index] else null,
                                s[index],
                                bn[index],
                                it[index],
                                rv[index],
                                installWeight[index],
                                reInstallWeight[index],
                            )
                        }

                        // The caller stores this in runtimeEventsLoaded, which stops later
                        // loadData calls from registering these events again.
                        return true
                    }
                } catch (e: Exception) {
                    platformLog("MireVikSDK: Kmp: FirebaseAdRevEvent1Runtimes: loadRuntimes: exception: $e")
                }
            }

            // Also reached after a caught exception, so the caller retries on its next loadData
            // call.
            return false
        }
    }
}
