/*
 * Keeps shared feature state in one JSON file. initialise reads the file once into memory, and the
 * two initialiseFeatures methods pass the parsed object to each event feature. saveData asks each
 * feature to add its state to a fresh object, then writes that object on the IO scope. loadDone
 * gates saving and start-up loading, so the file cannot be overwritten before it has been read.
 */
package com.mirevik.common.core

import com.mirevik.common.core.growth.events.adRev.FacebookAdRevEvents
import com.mirevik.common.core.growth.events.adRev.FirebaseAdRevEvent1Core
import com.mirevik.common.core.growth.events.retention.RetentionEvents
import com.mirevik.common.core.growth.events.runtimeBased.RuntimeBasedEvents
import com.mirevik.common.core.growth.events.web2App.Web2AppEvents
import com.mirevik.common.core.segment.SegmentManager
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackingFractions
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

internal object Controller {

    /**
     * Set before loading starts, so a repeated call returns at once even while the first load is
     * still running.
     */
    private var initDone = false

    private const val FILENAME = "shared_data.json"

    // Serialises writes of the shared data file
    private val saveMutex = Mutex()

    /**
     * Set in the finally block, so it becomes true even when reading or parsing fails.
     */
    private val loadDone = atomic(false)

    /**
     * Stays null when the file is absent, unreadable or not a JSON object.
     */
    private val jsonData = atomic<JsonObject?>(null)

    internal suspend fun initialise() {
        if (initDone) {
            return
        }
        initDone = true

        // The caller suspends until the file has been read on the features scope's context.
        withContext(CoroutineManager.scopeFeatures.coroutineContext) {
            loadData()
        }
    }

    private suspend fun loadData() {
        try {
            val dataString = CoroutineManager.fileManager.readJson(
                FILENAME,
                String.serializer()
            )
            dataString?.let {
                // Malformed text turns into null here instead of throwing, which leaves jsonData
                // null.
                val json = runCatching {
                    Json.parseToJsonElement(it).jsonObject
                }.getOrNull()
                json?.let {
                    if (Util.shouldLog())
                        platformLog("MireVikSDK: Kmp: Controller: loadData: ${
                            Json.encodeToString(
                                JsonObject.serializer(), it
                            )
                        }")
                    jsonData.value = json
                }
            }
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: Controller: loadData: exception: $e")
        } finally {
            loadDone.value = true
            if (Util.shouldLog())
                platformLog("MireVikSDK: Kmp: Controller: loadData: done")
        }
    }

    internal fun saveData() {
        // Skips the save until the first load has finished.
        if (!loadDone.value) return
        CoroutineManager.scopeIO.launch {
            saveMutex.withLock {
                try {
                    // Each feature takes the object built so far and returns it with its own
                    // entries added. Saves start from an empty object, so nothing from the
                    // previously loaded file is carried over.
                    var json = buildJsonObject { }
                    json = RetentionEvents.saveData(json)
                    json = RuntimeBasedEvents.saveData(json)
                    json = FacebookAdRevEvents.saveData(json)
                    json = Web2AppEvents.saveData(json)
                    json = FirebaseAdRevEvent1Core.saveData(json)

                    CoroutineManager.fileManager.writeJson(
                        FILENAME,
                        Json.encodeToString(JsonObject.serializer(), json),
                        String.serializer()
                    )
                    if (Util.shouldLog())
                        platformLog("MireVikSDK: Kmp: Controller: saveData: ${Json.encodeToString(JsonObject.serializer(), json)}")
                } catch (e: Exception) {
                    platformLog("MireVikSDK: Kmp: Controller: saveData: exception: $e")
                }
            }
        }
    }

    internal fun initialiseFeaturesOnAppStart() {
        if (!loadDone.value) return
        // Features receive null when nothing was loaded.
        RetentionEvents.loadData(jsonData.value)
        RuntimeBasedEvents.loadData(jsonData.value)
        FacebookAdRevEvents.loadData(jsonData.value)
        Web2AppEvents.loadData(jsonData.value)
        FirebaseAdRevEvent1Core.loadData(jsonData.value)
    }

    internal fun initialiseFeaturesOnConfigsDownload() {
        // Unlike the app-start path, this does not check loadDone and does not reload
        // RetentionEvents. Before loading finishes, the features here receive null.
        TrackingFractions.init()
        RuntimeBasedEvents.loadData(jsonData.value)
        FacebookAdRevEvents.loadData(jsonData.value)
        Web2AppEvents.loadData(jsonData.value)
        FirebaseAdRevEvent1Core.loadData(jsonData.value)
        // The segment refresh runs on the IO scope and is not awaited.
        CoroutineManager.scopeIO.launch {
            SegmentManager.refreshRuntimeBases()
        }
    }
}
