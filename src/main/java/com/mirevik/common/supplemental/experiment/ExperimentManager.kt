/*
 * Keeps a per-user allocation of A/B experiment variants, loaded from a local JSON file, updated
 * from a downloaded server config and from game-config hardcoded experiments, and saved back after
 * each change. Each experiment is bucketed by a stable hash in 0..99, and its variant counts
 * become lists of those numbers, one list per variant. loadData runs first: it restores both maps
 * and the version, allocates hardcoded experiments, saves, and then opens the load gate.
 * syncToServer later throttles downloads, and respHandler merges newer configs under a mutex.
 * getChosenVariant and getChosenVariantForGame read the published map snapshots without locking.
 */
package com.mirevik.common.supplemental.experiment

import com.mirevik.common.Main
import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.GameConfigParser
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.downloadManager.DownloadManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okio.ByteString.Companion.encodeUtf8

/**
 * Process-wide singleton, so every field below is state shared by all callers.
 */
object ExperimentManager {

    /**
     * The file is read and written with String.serializer(), so it holds a JSON string whose
     * content is object text with the keys userExp, userHardcodedExp and version.
     */
    private const val FILENAME = "exp_data.json"

    /**
     * Plain flag, not atomic; it only makes a repeated initialise() call a no-op.
     */
    private var initDone = false
    internal val loadDone = atomic(false) // True once config load + allocation is complete
    internal val loadDoneDeferred = CompletableDeferred<Unit>() // Awaitable gate; complete once
    /**
     * Also set when the server returns a version that is not newer than curVersion, because the
     * local state is then treated as current.
     */
    internal val downloaded = atomic(false) // True only after a successful server fetch+parse
    /**
     * Timestamp of the last sync attempt, in the same unit as the curTimestamp passed to
     * syncToServer; 0 lets the first call fire once curTimestamp reaches the interval.
     */
    private val lastSyncAt = atomic(0L)

    // COW map + Mutex for consistent cross-experiment state
    @Volatile
    private var userExperiments: Map<String, UserExperiment> = emptyMap()
    /**
     * Serialises writers of userExperiments (loadData and respHandler) so that two
     * read-copy-publish cycles cannot drop each other's updates; readers never take it.
     */
    private val userExperimentsWriteMutex = Mutex()

    // Hardcoded experiments; replaced as a whole on each update
    @Volatile
    private var userHardCodedExperiments: Map<String, UserExperiment> = emptyMap()

    /**
     * Config version kept as a string and compared with toInt(); starting at "0" means any
     * positive server version counts as newer.
     */
    private val curVersion = atomic("0")

    fun initialise() {
        // Only the first call runs the platform load; later calls return immediately.
        if (initDone) return
        initDone = true

        // Trigger platform-specific config load
        experimentManagerPlatformLoad()
    }

    /** Signal load complete. */
    internal fun completeLoadGate() {
        loadDone.value = true
        // Same gate opening as loadData's finally block; checking isCompleted first keeps a second
        // opening harmless.
        if (!loadDoneDeferred.isCompleted) loadDoneDeferred.complete(Unit)
    }

    /**
     * Re-runs `loadData`; used on iOS.
     */
    internal suspend fun runLoadDataForIos() = loadData()

    /**
     * Load hardcoded experiments from persisted data
     */
    fun loadHardcodedExperiments(userHardcodedExpStr: String?) {
        // Any exception drops the whole batch, because newMap is only published after the loop.
        try {
            if (userHardcodedExpStr.isValidString()) {
                // Entries are separated by ';' and fields by ':'; list fields are split on '_',
                // and distributions use '^', '=' and '_' with Int keys and Int values.
                val data = userHardcodedExpStr!!.split(";")

                // Starts from the current map, so experiments missing from the string are kept and
                // same-named ones are replaced.
                val newMap = userHardCodedExperiments.toMutableMap()

                for (d in data) {
                    val exps = d.split(":")
                    // 0->name, 1->version, 2->timestamp, 3->offCodeVersions, 4->variants, 5->chosenVariant, 6->hashValue, 7->distributions string, 8->onFlag (optional)
                    if (exps.size < 8) continue

                    // Records with fewer than eight fields were skipped just above; a ninth field,
                    // when present, is the on flag, otherwise it is empty.
                    val experiment = Experiment(
                        exps[0], exps[1], exps[2],
                        Util.parseStringToStringList(exps[3], "_"),
                        Util.parseStringToStringList(exps[4], "_"),
                        if (exps.size > 8) exps[8] else "" // expOnFlag field (optional)
                    )

                    val userExperiment = UserExperiment(
                        experiment,
                        exps[5], exps[6],
                        Util.parseStringToMapWithList(exps[7], "^", "=", "_", { it.toInt() }, { it.toInt() })
                    )

                    // Keyed by experiment name, so a duplicate name later in the string overwrites
                    // an earlier one.
                    newMap[exps[0]] = userExperiment

                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: loadData: userHardCodedExperiments from json: $exps")
                }

                // Published as a new map, so readers holding the old reference keep seeing a
                // complete snapshot.
                userHardCodedExperiments = newMap
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ExperimentManager: loadHardcodedExperiments: exception: ${e.message}")
        }
    }

    /**
     * Perform hardcoded experiments allocations from GameConfigParser data
     */
    fun performHardcodedExperimentsAllocations() {
        try {
            // Hardcoded entries come as "name:version:variants" records separated by ';', e.g.
            // "game_x:2:50_50".
            val allExps = GameConfigParser.getHardCodedExperimentsData()

            if (allExps.isValidString()) {
                val data = allExps!!.split(";")

                // Copy-on-write, as in respHandler, but without the mutex, which guards only
                // userExperiments.
                val newMap = userHardCodedExperiments.toMutableMap()

                for (d in data) {
                    val exps = d.split(":")
                    // 0->name, 1->version, 2->variants
                    if (exps.size < 3) continue

                    val expName = exps[0]
                    val version = exps[1]
                    // Fixed timestamp, so a hardcoded experiment reaches complete reallocation
                    // only when the stored entry carries a different timestamp; usually only
                    // version or flag changes apply.
                    val timestamp = "0000000000"
                    val offCodeVersions = ArrayList<String>()
                    val variants = Util.parseStringToStringList(exps[2], "_")
                    val expOnFlag = "1"

                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: performHardcodedExperimentsAllocations: gameExperiment: $expName $version $timestamp $offCodeVersions $variants $expOnFlag")

                    val experiment = Experiment(name = expName, version = version, timestamp = timestamp, offCodeVersions = offCodeVersions, variants = variants, expOnFlag = expOnFlag)
                    var userExperiment = newMap[expName]
                    // Computed against the stored entry before any change, so a new entry or any
                    // field difference (including offCodeVersions or variants alone) queues a
                    // tracking event.
                    val shouldFireTracking = shouldFireTracking(experiment, userExperiment)
                    var didChange = false

                    // New experiment: hash and distribute from scratch.
                    if (userExperiment == null) {
                        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: performHardcodedExperimentsAllocations: allocateVariant")
                        userExperiment = allocateVariant(experiment)
                        didChange = true
                    } else {
                        // Work on a deep copy so the published map is never mutated in place.
                        userExperiment = copyUserExperiment(userExperiment)

                        // A timestamp change re-hashes, since the timestamp feeds the hash. A
                        // version change keeps the hash and only moves bucket numbers. An on-flag
                        // change just copies the flag. On a null result the copy is kept.
                        if (userExperiment!!.experiment.timestamp != experiment.timestamp) {
                            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: performHardcodedExperimentsAllocations: performCompleteReallocation")
                            userExperiment = performCompleteReallocation(experiment) ?: userExperiment
                            didChange = true
                        } else if (userExperiment.experiment.version != experiment.version) {
                            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: performHardcodedExperimentsAllocations: performLimitedReallocation")
                            userExperiment = performLimitedReallocation(userExperiment, experiment) ?: userExperiment
                            didChange = true
                        } else if (userExperiment.experiment.expOnFlag != experiment.expOnFlag) {
                            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: performHardcodedExperimentsAllocations: experimentOnFlag status changed")
                            userExperiment.experiment.expOnFlag = experiment.expOnFlag
                            didChange = true
                        }
                    }

                    // Only changed entries are written back; a difference in offCodeVersions or
                    // variants alone, with equal timestamp, version and flag, leaves the stored
                    // entry as it was.
                    if (didChange && userExperiment != null) {
                        newMap[expName] = userExperiment
                    }

                    // Tracking fields: s1 name, s2 version, s3 local code version, s4 "1"/"0"
                    // allowed, s5 off code versions joined by '_', s6 chosen variant, s7 on flag.
                    if (shouldFireTracking && userExperiment != null) {
                        val trackerShared = TrackerShared()
                        trackerShared.parent = "experiment"
                        trackerShared.s1 = userExperiment.experiment.name
                        trackerShared.s2 = userExperiment.experiment.version
                        trackerShared.s3 = ExperimentConstants.getCodeVersion(userExperiment.experiment.name)
                        trackerShared.s4 = isUserCodeVersionAllowedForExperiment(userExperiment)
                        trackerShared.s5 = userExperiment.experiment.offCodeVersions.joinToString("_")
                        trackerShared.s6 = userExperiment.chosenVariant
                        trackerShared.s7 = userExperiment.experiment.expOnFlag

                        TrackController.updateInPendingTracking(trackerShared.getString())
                    }
                }

                // Published even when nothing changed; entries not in the game config are kept.
                userHardCodedExperiments = newMap
            }
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ExperimentManager: performHardcodedExperimentsAllocations: exception: ${e.message}")
        }
    }

    /**
     * Get chosen variants for all hardcoded experiments
     */
    fun getChosenVariantsForAllHardCodedExperiments(): String {
        // Produces "name:variant" pairs; a ';' is added before an entry when the accumulated
        // string passes isValidString, so separators fall between entries.
        var chosenVariants = ""

        userHardCodedExperiments.forEach { (expName, userExperiment) ->
            if (chosenVariants.isValidString()) {
                chosenVariants += ";"
            }
            chosenVariants += "$expName:${userExperiment.chosenVariant}"
        }

        return chosenVariants
    }

    /**
     * Get hardcoded experiments data to save
     */
    fun getHardcodedExperimentsDataToSave(): String {
        // When the platform client is 1, nothing is returned for saving; any serialisation
        // exception also yields an empty string.
        if (CoroutineManager.platform.client == 1) return ""

        return try {
            userHardCodedExperiments.values.joinToString(";") { it.parseToString() }
        } catch (e: Exception) {
            ""
        }
    }

    private suspend fun loadData() {
            try {
                // A missing file returns null, and then only allocation, save and gate opening
                // run.
                val data = CoroutineManager.fileManager.readJson(FILENAME, String.serializer())

                if (data != null) {
                    // Extract version from saved file (null when missing or unreadable)
                    val savedVersion = runCatching {
                        // Each key is parsed separately under runCatching, so an unreadable or
                        // missing key leaves the others usable; a blank version keeps "0".
                        Json.parseToJsonElement(data).jsonObject["version"]?.jsonPrimitive?.content
                    }.getOrNull()

                    if (savedVersion.isValidString()) {
                        curVersion.value = savedVersion!!
                    }

                    // Extract userHardcodedExp (null when missing or unreadable)
                    val hardcodedExpStr = runCatching {
                        Json.parseToJsonElement(data).jsonObject["userHardcodedExp"]?.jsonPrimitive?.content
                    }.getOrNull()
                    // Hardcoded experiments are restored before allocation, so the stored hash and
                    // distributions take part in the change checks.
                    loadHardcodedExperiments(hardcodedExpStr)

                    // Extract userExp (null when missing or unreadable)
                    val userExpStr = runCatching {
                        Json.parseToJsonElement(data).jsonObject["userExp"]?.jsonPrimitive?.content
                    }.getOrNull()

                    if (!userExpStr.isNullOrEmpty()) {
                        // Restored user experiments are merged into the current map under the
                        // writer mutex; the record format is the same as in
                        // loadHardcodedExperiments.
                        userExperimentsWriteMutex.withLock {
                            val newMap = userExperiments.toMutableMap()
                            for (entityStr in userExpStr.split(";")) {
                                val exps = entityStr.split(":")
                                // 0->name, 1->version, 2->timestamp, 3->offCodeVersions, 4->variants, 5->chosenVariant, 6->hashValue, 7->distributions string, 8->onFlag (optional)
                                if (exps.size < 8) continue

                                val experiment = Experiment(
                                    exps[0],
                                    exps[1],
                                    exps[2],
                                    Util.parseStringToStringList(exps[3], "_"),
                                    Util.parseStringToStringList(exps[4], "_"),
                                    if (exps.size > 8) exps[8] else "" // expOnFlag field (optional)
                                )

                                val ue = UserExperiment(
                                    experiment,
                                    exps[5],
                                    exps[6],
                                    Util.parseStringToMapWithList(exps[7], "^", "=", "_", { it.toInt() }, { it.toInt() })
                                )

                                newMap[exps[0]] = ue

                                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: loadData: userExperiments from json: $exps")
                            }
                            // Publishing the whole new map makes all restored experiments visible
                            // at once.
                            userExperiments = newMap
                        }
                    }
                }

                // Allocate hardcoded experiments
                performHardcodedExperimentsAllocations()

                // Save merged data
                val userExpToSave = userExperiments.values.joinToString(";") { it.parseToString() }
                // The merged state is written back right away, so allocations made just above
                // survive a restart.
                val hardcodedExpToSave = userHardCodedExperiments.values.joinToString(";") { it.parseToString() }

                val mainData = buildJsonObject {
                    put("userExp", userExpToSave)
                    put("userHardcodedExp", hardcodedExpToSave)
                    put("version", curVersion.value)
                }.toString()

                // A write failure goes to the catch, but the finally block still opens the gate.
                saveData(mainData)

                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: loadData: done")
            } catch (e: Exception) {
                // Exceptions are logged and swallowed; callers waiting on loadDoneDeferred are
                // released by the finally block either way.
                platformLog("MireVikSDK: Kmp: ExperimentManager: loadData: exception: ${e.message}")
            } finally {
                // Always mark load done, even on exception; getChosenVariant returns 0 while state is empty
                loadDone.value = true
                if (!loadDoneDeferred.isCompleted) loadDoneDeferred.complete(Unit)
            }
    }

    private suspend fun saveData(data: String) {
        // The save always replaces the whole file with the given JSON text.
        CoroutineManager.fileManager.writeJson(FILENAME, data, String.serializer())
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: saveData: userExperiments: $data")
    }

    internal suspend fun syncToServer(curTimestamp: Long) {
        // Does nothing while the experiments service is disabled, and lastSyncAt is then left
        // untouched.
        if (!Constants.getIsExperimentsServiceEnabled()) return

        // Throttle: with lastSyncAt 1000 and an interval of 300, a call at 1200 is skipped and one
        // at 1300 downloads.
        if (curTimestamp - lastSyncAt.value >= Constants.EXPERIMENTS_SYNC_INTERVAL) {
            // Stored before the download, so a failed attempt still waits a full interval.
            lastSyncAt.value = curTimestamp
            downloadExperiments()
        }
    }

    private suspend fun downloadExperiments() {
            try {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: ExperimentManager: downloadExperiments called: $configUrl")
                }
                // A null response ends the sync quietly; download and parse exceptions are caught
                // and printed.
                val response = DownloadManager.downloadJson(configUrl) ?: return
                respHandler(response)
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }

    private suspend fun respHandler(data: String?) {
        try {
            if (data.isNullOrEmpty()) return

            // A body that is not a JSON object is ignored without changing any state.
            val rootObject = runCatching { Json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return
            val receivedVersion = rootObject["version"]?.jsonPrimitive?.contentOrNull

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: version check: $receivedVersion ${curVersion.value}")
            }

            if (receivedVersion.isValidString()) {
                // Integer comparison, e.g. received "5" against current "5" counts as old. A
                // non-numeric value throws and is logged by the catch. A missing or blank version
                // skips the check and applies the config without changing curVersion.
                if (receivedVersion!!.toInt() <= curVersion.value.toInt()) {
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: version check: old version received")
                    }
                    // An old version still marks the download done and starts config-dependent
                    // features, but leaves the maps and the file unchanged.
                    downloaded.value = true
                    Main.initialiseConfigDependentFeatures()
                    return
                }

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: version check: new version received")
                }

                // curVersion is updated before the entries are applied; if applying throws later,
                // the new version is still held in memory but not saved.
                curVersion.value = receivedVersion
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: gameExperiments downloaded: ${Json.encodeToString(JsonObject.serializer(), rootObject)}")
            }

            // The read-copy-publish of userExperiments must hold the mutex so it cannot interleave
            // with loadData's restore.
            userExperimentsWriteMutex.withLock {
                val newMap = userExperiments.toMutableMap()
                for ((experimentName, entry) in rootObject) {
                    // Every top-level key whose value is an object is an experiment; primitive
                    // keys such as "version" are skipped.
                    val item = entry as? JsonObject ?: continue
                    // Missing fields become empty strings or lists, and an empty timestamp or
                    // version compared with stored values triggers reallocation.
                    val experimentId = item["ev"]?.jsonPrimitive?.contentOrNull ?: ""
                    val timestamp = item["ts"]?.jsonPrimitive?.contentOrNull ?: ""
                    val offCodeVersions = Util.parseStringToStringList(item["off_cv"]?.jsonPrimitive?.contentOrNull, "_")
                    val variants = Util.parseStringToStringList(item["info"]?.jsonPrimitive?.contentOrNull, "_")
                    val expOnFlag = item["on_flag"]?.jsonPrimitive?.contentOrNull ?: ""

                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: gameExperiment: $experimentId $timestamp $offCodeVersions $variants $expOnFlag")
                    }

                    val experiment = Experiment(experimentName, experimentId, timestamp, offCodeVersions, variants, expOnFlag)
                    var userExperiment = newMap[experimentName]
                    // Same change detection and allocation branches as
                    // performHardcodedExperimentsAllocations; see there.
                    val shouldFireTracking = shouldFireTracking(experiment, userExperiment)
                    var didChange = false

                    // First allocation of this experiment for the user.
                    if (userExperiment == null) {
                        if (Util.shouldLog()) {
                            platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: allocateVariant")
                        }
                        userExperiment = allocateVariant(experiment)
                        didChange = true
                    } else {
                        userExperiment = copyUserExperiment(userExperiment)

                        // A timestamp change re-hashes, a version change redistributes numbers
                        // with the hash kept, and a flag change only updates the copy.
                        if (userExperiment!!.experiment.timestamp != experiment.timestamp) {
                            if (Util.shouldLog()) {
                                platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: performCompleteReallocation")
                            }
                            userExperiment = performCompleteReallocation(experiment) ?: userExperiment
                            didChange = true
                        } else if (userExperiment.experiment.version != experiment.version) {
                            if (Util.shouldLog()) {
                                platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: performLimitedReallocation")
                            }
                            userExperiment = performLimitedReallocation(userExperiment, experiment) ?: userExperiment
                            didChange = true
                        } else if (userExperiment.experiment.expOnFlag != experiment.expOnFlag) {
                            if (Util.shouldLog()) {
                                platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: experimentOnFlag status changed")
                            }
                            userExperiment.experiment.expOnFlag = experiment.expOnFlag
                            didChange = true
                        }
                    }

                    // Only changed entries replace the stored ones; experiments absent from the
                    // response stay in the map.
                    if (didChange && userExperiment != null) {
                        newMap[experimentName] = userExperiment
                    }

                    // Queues one tracking record per experiment that is new or differs from the
                    // stored copy.
                    if (shouldFireTracking && userExperiment != null) {
                        val trackerShared = TrackerShared()
                        trackerShared.parent = "experiment"
                        trackerShared.s1 = userExperiment.experiment.name
                        trackerShared.s2 = userExperiment.experiment.version
                        trackerShared.s3 = ExperimentConstants.getCodeVersion(userExperiment.experiment.name)
                        trackerShared.s4 = isUserCodeVersionAllowedForExperiment(userExperiment)
                        trackerShared.s5 = userExperiment.experiment.offCodeVersions.joinToString("_")
                        trackerShared.s6 = userExperiment.chosenVariant
                        trackerShared.s7 = userExperiment.experiment.expOnFlag

                        TrackController.updateInPendingTracking(trackerShared.getString())
                    }
                }

                // Publishes the merged snapshot while still holding the lock.
                userExperiments = newMap
            }

            // Marked and announced before saving, so features start even if the save then fails.
            downloaded.value = true
            Main.initialiseConfigDependentFeatures()

            // The file is rewritten with both maps and the possibly updated version.
            val userExpToSave = userExperiments.values.joinToString(";") { it.parseToString() }
            val hardcodedExpToSave = userHardCodedExperiments.values.joinToString(";") { it.parseToString() }

            val mainData = buildJsonObject {
                put("userExp", userExpToSave)
                put("userHardcodedExp", hardcodedExpToSave)
                put("version", curVersion.value)
            }.toString()

            saveData(mainData)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ExperimentManager: respHandler: exception: ${e.message}")
        }
    }

    /**
     * Builds a fresh UserExperiment from the config, hashes the user into 0..99, then maps that
     * hash to a variant through newly built distributions; returns null on any exception.
     */
    private fun allocateVariant(gameExperiment: Experiment?): UserExperiment? {
        if (gameExperiment == null) return null

        return try {
            // Distributions start empty so getVariantForExperiment takes its initial-layout
            // branch.
            var userExperiment: UserExperiment? = UserExperiment(
                experiment = gameExperiment,
                chosenVariant = "0",
                hashValue = "0",
                distributions = mutableMapOf()
            )

            // The hash must be set before the variant lookup, which searches the distributions for
            // it.
            userExperiment = getHashForExperiment(userExperiment, gameExperiment)
            userExperiment = getVariantForExperiment(userExperiment, gameExperiment)

            userExperiment
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ExperimentManager: allocateVariant: exception: ${e.message}")
            null
        }
    }

    /**
     * Complete reallocation discards the old hash and distributions; the new timestamp gives a new
     * hash.
     */
    private fun performCompleteReallocation(gameExperiment: Experiment?): UserExperiment? {
        if (gameExperiment == null) return null
        return allocateVariant(gameExperiment)
    }

    /**
     * Keeps the user's hash and shifts bucket numbers between variants so most users keep their
     * variant; falls back to full allocation when no hash is stored.
     */
    private fun performLimitedReallocation(userExperiment: UserExperiment?, gameExperiment: Experiment?): UserExperiment? {
        if (userExperiment == null || gameExperiment == null) return null

        return try {
            var updatedUserExperiment: UserExperiment?

            if (userExperiment.hashValue.isEmpty()) {
                updatedUserExperiment = allocateVariant(gameExperiment)
            } else {
                // Copied so that the caller's entry keeps its old variants until the new layout is
                // built.
                updatedUserExperiment = copyUserExperiment(userExperiment)
                updatedUserExperiment = getVariantForExperiment(updatedUserExperiment, gameExperiment)
                // Swapped in only after redistribution, because getVariantForExperiment reads the
                // old counts from userExperiment.experiment; setting it first would show no
                // change.
                updatedUserExperiment!!.experiment = gameExperiment
            }

            updatedUserExperiment
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ExperimentManager: performLimitedReallocation: exception: ${e.message}")
            null
        }
    }

    /**
     * Sets hashValue to a bucket in 0..99 that stays the same for a given user, timestamp and
     * experiment name; returns null when either argument is null.
     */
    private fun getHashForExperiment(userExperiment: UserExperiment?, gameExperiment: Experiment?): UserExperiment? {
        if (userExperiment != null && gameExperiment != null) {
            try {
                // Input is "userId|timestamp|name" as UTF-8, hashed with okio's SHA-256.
                val mergedVal = mutableListOf(
                    User.userId,
                    gameExperiment.timestamp,
                    gameExperiment.name
                ).joinToString("|").encodeUtf8().sha256()
                // The first four digest bytes are read big-endian as an unsigned 32-bit value;
                // e.g. bytes 00 00 01 2C give 300.
                val finalBytes = mergedVal.toByteArray().take(4)
                var result = 0u
                for (byte in finalBytes) {
                    result = (result shl 8) or (byte.toUInt() and 0xFFu)
                }
                // 300 % 100 gives bucket 0; the unsigned type keeps the remainder non-negative.
                val hashValue = result % 100u
                userExperiment.hashValue = hashValue.toString()
            } catch (e: Exception) {
                // Any hashing failure falls back to bucket "0".
                userExperiment.hashValue = "0"
            }

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: Experiments: KMP: ExperimentManager: getHashForExperiment: $gameExperiment $userExperiment ${userExperiment.hashValue}")
            return userExperiment
        }
        return null
    }

    /**
     * Deep copy of lists and distribution lists, so edits to the copy never reach an entry held in
     * a published map.
     */
    private fun copyUserExperiment(src: UserExperiment): UserExperiment {
        // Copy the Experiment data class
        val experiment = Experiment(
            src.experiment.name,
            src.experiment.version,
            src.experiment.timestamp,
            src.experiment.offCodeVersions.toMutableList(),
            src.experiment.variants.toMutableList(),
            src.experiment.expOnFlag
        )
        // Copy the distribution map
        val distributions = mutableMapOf<Int, MutableList<Int>>()
        for ((key, value) in src.distributions) {
            distributions[key] = value.toMutableList()
        }
        return UserExperiment(
            experiment = experiment,
            chosenVariant = src.chosenVariant,
            hashValue = src.hashValue,
            distributions = distributions
        )
    }

    /**
     * Turns variant counts into bucket ownership and picks the variant whose list holds the user's
     * hash; when counts change it moves only the bucket numbers needed.
     */
    private fun getVariantForExperiment(userExperiment: UserExperiment?, gameExperiment: Experiment?): UserExperiment? {
        if (userExperiment == null || gameExperiment == null) return null

        try {
            val curVariants = userExperiment.experiment.variants
            val variants = gameExperiment.variants

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: getVariantForExperiment: $curVariants $variants")

            // Initial layout: counts ["50","50"] give variant 0 buckets 0..49 and variant 1
            // buckets 50..99. If the counts add up to less than 100, the remaining buckets match
            // no variant.
            if (userExperiment.distributions.isEmpty()) {
                var start = 0
                for (i in variants.indices) {
                    val n = variants[i].toInt()
                    userExperiment.distributions[i] = (start until start + n).toMutableList()
                    start += n
                }
            } else {
                // Identify changed data
                val toBeRemoved = ArrayList<Pair<Int, Int>>()
                val toBeAdded = ArrayList<Pair<Int, Int>>()

                // Compares old and new counts index by index; e.g. old ["50","50"] and new
                // ["30","50","20"] give remove (0,20) and add (2,20).
                var i = 0
                while (i < variants.size && i < curVariants.size) {
                    val updated = variants[i].toInt()
                    val current = curVariants[i].toInt()

                    if (updated < current) {
                        toBeRemoved.add(Pair(i, current - updated))
                    } else if (updated > current) {
                        toBeAdded.add(Pair(i, updated - current))
                    }
                    i++
                }

                // Indices only in the new counts are added whole, and indices only in the old
                // counts are removed whole.
                while (i < variants.size) {
                    toBeAdded.add(Pair(i, variants[i].toInt()))
                    i++
                }
                while (i < curVariants.size) {
                    toBeRemoved.add(Pair(i, curVariants[i].toInt()))
                    i++
                }

                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: getVariantForExperiment: changed data: $toBeRemoved $toBeAdded")

                // Remove numbers from distribution maps and add to free list
                val curDistributions = mutableMapOf<Int, MutableList<Int>>()
                // Works on a copy and publishes it only at the end.
                for ((key, value) in userExperiment.distributions) {
                    curDistributions[key] = value.toMutableList()
                }
                val freeNumbers = mutableListOf<Int>()

                // Frees the highest numbers of each shrinking variant; in the example, variant 0
                // gives up 30..49 and keeps 0..29. Indices absent from the map free nothing.
                for (pair in toBeRemoved) {
                    if (curDistributions.containsKey(pair.first)) {
                        val curDist = curDistributions[pair.first]
                        if (curDist != null) {
                            curDist.sort()

                            val startIdx = maxOf(0, curDist.size - pair.second)
                            freeNumbers.addAll(curDist.subList(startIdx, curDist.size))

                            // Remove used numbers from list
                            curDist.subList(startIdx, curDist.size).clear()

                            if (curDist.isNotEmpty()) {
                                curDistributions[pair.first] = curDist
                            } else {
                                curDistributions.remove(pair.first)
                            }
                        }
                    }
                }

                // Sort the free list
                freeNumbers.sort()
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: getVariantForExperiment: freeNumbers: $freeNumbers")
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: getVariantForExperiment: curDistributions: $curDistributions")

                // Add numbers to distribution maps from added list
                for (pair in toBeAdded) {
                    // Free numbers are handed out in ascending order; in the example, new variant
                    // 2 receives 30..49. When fewer numbers are free than requested, the variant
                    // gets only those available.
                    if (curDistributions.containsKey(pair.first)) {
                        val curDist = curDistributions[pair.first]
                        if (curDist != null) {
                            val count = pair.second
                            // Append available free numbers
                            for (i in 0 until count) {
                                if (i < freeNumbers.size) {
                                    curDist.add(freeNumbers[i])
                                }
                            }
                            curDistributions[pair.first] = curDist

                            // Remove used numbers from free list
                            val limit = minOf(count, freeNumbers.size)
                            freeNumbers.subList(0, limit).clear()
                        }
                    } else {
                        // New pair entry
                        val newDist = mutableListOf<Int>()
                        // A variant not yet in the map gets a new list, which may be empty when no
                        // numbers are free.
                        val count = pair.second
                        for (i in 0 until count) {
                            if (i < freeNumbers.size) {
                                newDist.add(freeNumbers[i])
                            }
                        }
                        curDistributions[pair.first] = newDist

                        // Remove used numbers from free list
                        val limit = minOf(count, freeNumbers.size)
                        freeNumbers.subList(0, limit).clear()
                    }
                }

                // The rebuilt map replaces the old distributions on this object, which
                // performLimitedReallocation has copied beforehand.
                userExperiment.distributions = curDistributions.toMutableMap()
            }

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: getVariantForExperiment: userExperiment.distributions: ${userExperiment.distributions}")

            // In the example, hash 42 moves from variant 0 to variant 2 and hash 10 stays in
            // variant 0.
            val hashValue = userExperiment.hashValue.toInt()

            var selectedVariant = "0"
            // A hash found in no list leaves variant "0"; if it is in several lists, the last one
            // iterated wins.
            for ((k, v) in userExperiment.distributions) {
                if (v.contains(hashValue)) {
                    selectedVariant = k.toString() // Convert Int key to String
                }
            }
            userExperiment.chosenVariant = selectedVariant

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: ExperimentManager: getVariantForExperiment: updated userExp: $userExperiment")

            return userExperiment
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ExperimentManager: getVariantForExperiment: exception: $e")
            return userExperiment
        }
    }

    /**
     * Returns the variant as an Int, or 0 when the experiment is unknown, switched off, disabled
     * for this code version or not numeric.
     */
    internal fun getChosenVariant(expName: String): Int {
        // With platform client 0, the platform's own answer is returned and the map here is not
        // read.
        if (CoroutineManager.platform.client == 0) return CoroutineManager.platform.getExperimentChosenVariant(expName)

        return try {
            // The field is read once for each check, so the two lookups may see different
            // snapshots; a missing entry still yields 0.
            if (!userExperiments.containsKey(expName)) return 0
            val exp = userExperiments[expName] ?: return 0
            // Respect the experiment's on/off flag
            if (exp.experiment.expOnFlag == "0") return 0
            val offCodeVersions = exp.experiment.offCodeVersions
            val curVersion = ExperimentConstants.getCodeVersion(expName)

            var value = 0
            // An empty local code version, or one listed in offCodeVersions, gives 0; an empty on
            // flag is not "0", so the experiment counts as on.
            if (curVersion.isNotEmpty()) {
                if (!offCodeVersions.contains(curVersion)) {
                    if (exp.chosenVariant.isNotEmpty()) {
                        value = exp.chosenVariant.toInt()
                    }
                }
            }
            // Negative stored variants are clamped to 0.
            maxOf(value, 0)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ExperimentManager: getChosenVariant: exception: ${e.message}")
            0
        }
    }

    /**
     * Like getChosenVariant, but limited to experiment names starting with "game_", with the code
     * version supplied by the caller and no platform delegation.
     */
    fun getChosenVariantForGame(expName: String, codeVersion: String?): Int {
        // A null or empty code version becomes "-1", which is then looked up in offCodeVersions
        // like any other value.
        val curVersion = if (codeVersion.isNullOrEmpty()) "-1" else codeVersion
        try {
            if (!userExperiments.containsKey(expName) || !expName.startsWith("game_")) return 0
            val exp = userExperiments[expName] ?: return 0
            if (exp.experiment.expOnFlag == "0") return 0

            var value = 0
            if (!exp.experiment.offCodeVersions.contains(curVersion)) {
                if (exp.chosenVariant.isNotEmpty()) {
                    value = exp.chosenVariant.toInt()
                }
            }
            return maxOf(value, 0)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: ExperimentManager: getChosenVariantForGame: exception: ${e.message}")
        }
        // Reached after a logged exception, so failures return 0.
        return 0
    }

    /**
     * Built on each read from the current env name, client id, company name and game id, so
     * changes to those values take effect on the next download.
     */
    private val configUrl: String
        get() {
            var url = "https://www.studio-config.example/misc_web_server/experiments/v2/%env%/%cli%/%name%/%gid%/config.json"
            url = url.replace("%env%", Constants.getEnvName())
            url = url.replace("%cli%", CoroutineManager.platform.client.toString())
            url = url.replace("%name%", Constants.getCompanyName())
            url = url.replace("%gid%", Constants.getGameId().toString())
            return url
        }

    /**
     * Returns "1" when the local code version is non-empty and not switched off, otherwise "0"; it
     * is used as tracking field s4.
     */
    private fun isUserCodeVersionAllowedForExperiment(userExperiment: UserExperiment): String {
        val offCodeVersions = userExperiment.experiment.offCodeVersions
        val curVersion = ExperimentConstants.getCodeVersion(userExperiment.experiment.name)

        if (curVersion.isNotEmpty() && !offCodeVersions.contains(curVersion)) {
            return "1"
        }

        return "0"
    }

    /**
     * True when either side is missing or any config field differs, which includes list fields
     * that do not trigger reallocation.
     */
    private fun shouldFireTracking(gameExperiment: Experiment?, userExperiment: UserExperiment?): Boolean {
        if (userExperiment == null || gameExperiment == null) return true
        if (gameExperiment.timestamp != userExperiment.experiment.timestamp) return true
        if (gameExperiment.version != userExperiment.experiment.version) return true
        if (!areListsEqual(gameExperiment.offCodeVersions, userExperiment.experiment.offCodeVersions)) return true
        if (!areListsEqual(gameExperiment.variants, userExperiment.experiment.variants)) return true
        if (gameExperiment.expOnFlag != userExperiment.experiment.expOnFlag) return true
        return false
    }

    /**
     * Handles identity and null first; two empty lists are equal, and otherwise sizes and then
     * elements are compared.
     */
    private fun <T> areListsEqual(list1: List<T>?, list2: List<T>?): Boolean {
        if (list1 === list2) return true
        if (list1 == null || list2 == null) return false
        if (list1.isEmpty() && list2.isEmpty()) return true
        if (list1.isEmpty() || list2.isEmpty()) return false
        if (list1.size != list2.size) return false
        return list1 == list2 // Relies on correct implementation of equals() in KMP
    }

}
