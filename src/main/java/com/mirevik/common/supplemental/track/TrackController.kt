/*
 * Collects tracking events as strings, keeps them in a Track buffer persisted to a JSON file, and
 * posts them to a tracking endpoint in batches. initialise launches loadData, which restores the
 * saved buffer, sets dataLoaded and then replays any events that arrived before loading finished.
 * updateInPendingTracking appends '^'-separated events and saves; syncPendingTracking posts the
 * oldest events, and respHandler uses the reply to drop the synced ones and set the next allowed
 * sync time. reqInProgress and lastRequestAt are shared between the sync and response paths so
 * that only one request runs at a time.
 */
package com.mirevik.common.supplemental.track

import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.User
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object TrackController {
    private const val FILENAME = "trackings.json"
    private const val MAX_TRACKINGS_TO_SYNC_IN_BATCH = 50
    private const val MAX_TRACKINGS_TO_SYNC_ON_PAUSE = 100
    /**
     * Set once by initialise; until then updates, syncs and saveData do nothing.
     */
    private var initDone = false

    internal val tracker: Track = Track()

    /**
     * False until loadData finishes, so events that arrive earlier are buffered instead of being
     * appended to a buffer that is about to be replaced.
     */
    internal val dataLoaded =  atomic(false)

    /**
     * Set before a request is sent and cleared on every response or failure, so only one sync
     * request is pending at a time.
     */
    private val reqInProgress =  atomic(false)
    /**
     * Time of the last attempt, or the time the server returned in "ls", measured against
     * Constants.TRACKINGS_SYNC_INTERVAL for unforced syncs.
     */
    private val lastRequestAt =  atomic(0L)


    fun initialise() {
        // With client 0 this returns without setting initDone, and updateInPendingTracking hands
        // events to the platform instead.
        if(initDone || CoroutineManager.platform.client == 0) return

        initDone = true
        CoroutineManager.scopeTracking.launch {
            loadData()
        }
    }

    fun updateInPendingTracking(trackings: String) {
        if(CoroutineManager.platform.client == 0){
            CoroutineManager.platform.updateInPendingTracking(trackings)
            return
        }

        if (!initDone || !Constants.getIsTrackingEventsServiceEnabled() || !trackings.isValidString()) {
            return
        }

        CoroutineManager.scopeTracking.launch {
            try {
                // Before loading finishes, the raw string is kept whole and split later when
                // loadData replays it.
                if(!dataLoaded.value){
                    tracker.addToPendingTrackingsBeforeInit(trackings)
                    return@launch
                }

                // For example, "a^b^c" adds three entries and raises trackingCounter by 3.
                val newTrackings = trackings.split("^")
                tracker.trackings.addAll(newTrackings)
                tracker.trackingCounter  += newTrackings.size
                saveData()

            } catch (e: Exception) {
                print("MireVikSDK: Kmp: TrackController: updateInPendingTracking: exception: ${e.message}")
            }
        }
    }

    fun syncPendingTracking(force: Boolean) {
        if (!initDone || !Constants.getIsTrackingEventsServiceEnabled()) {
            return
        }

        CoroutineManager.scopeTracking.launch {
            syncPendingTrackingToServer(force)
        }
    }

    internal suspend fun syncPendingTrackingToServer(force: Boolean) {
        if (!initDone || !Constants.getIsTrackingEventsServiceEnabled()) {
            return
        }

        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: TrackController: syncPendingTrackingToServer: $force")
        val curTime =  CoroutineManager.platform.curTimestamp
        // A forced call skips only the interval check. For example, with lastRequestAt 100 and
        // curTime 110, an unforced call proceeds only if the interval is at most 10.
        if (reqInProgress.value || (!force && (curTime - lastRequestAt.value) < Constants.TRACKINGS_SYNC_INTERVAL)) {
            // response pending or 30 sec has not passed
            return
        }

        // A forced sync sends up to 100 events, a normal one up to 50.
        val trackingCount =
            if (force) MAX_TRACKINGS_TO_SYNC_ON_PAUSE else MAX_TRACKINGS_TO_SYNC_IN_BATCH
        val trackData = tracker.getFirstNTrackings(trackingCount)
        if (!trackData.isValidString()) {
            return
        }

        reqInProgress.value = true

        // The "a" and "c" values are echoed back by the server and checked in respHandler before
        // any events are removed.
        val jsonObj = buildJsonObject {
            put("a", "sync")
            put("c", "tracker")
            put("d", buildJsonObject {
                put("gid", Constants.getGameId().toString())
                put("cli", CoroutineManager.platform.client.toString())
                put("rid", User.userId)
                put("co", Constants.getCompanyName())
                put("b", CoroutineManager.platform.buildNumber.toString())
                put("coc", User.countryCode)
                put("cohort", User.calendarDay.toString())
                put("utco", CoroutineManager.platform.utcOffset.toString())
                put("td", trackData)
            })
        }
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: TrackController: syncPendingTrackingToServer: ${Json.Default.encodeToString(jsonObj)}")

        try {
            val response = CoroutineManager.platform.httpClient.submitForm(
                url = "https://api.tracking.example/track/rest",
                formParameters = Parameters.build {
                    append("data", Json.encodeToString(jsonObj))
                }
            ).bodyAsText()
            respHandler(response)

        } catch (e: Exception) {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: TrackController: syncPendingTrackingToServer exception: ${e.message}")
            reqInProgress.value = false
            // A failed request still updates lastRequestAt, so unforced retries wait a full
            // interval.
            lastRequestAt.value = CoroutineManager.platform.curTimestamp
        }
    }

    private suspend fun respHandler(response: String) {
        try {
            val jsonObj = Json.parseToJsonElement(response).jsonObject

            // Only a reply with "s" true and matching "c" and "a" removes events; a mismatch
            // clears the flag and keeps everything.
            if (jsonObj["s"]?.jsonPrimitive?.booleanOrNull == true) {
                val c = jsonObj["c"]?.jsonPrimitive?.contentOrNull ?: ""
                val a = jsonObj["a"]?.jsonPrimitive?.contentOrNull ?: ""
                if (c != "tracker" || a != "sync") {
                    reqInProgress.value = false
                    return
                }

                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: TrackController: respHandler: response received: $response")
                val data = jsonObj["d"]?.jsonObject
                if (data != null) {
                    // A missing or unparsable "ls" gives 0, which lets the next unforced sync run
                    // as soon as curTime reaches the interval.
                    lastRequestAt.value = data["ls"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
                    // "sc" is the number of synced events to remove; when it is missing, 0 keeps
                    // them all.
                    tracker.cleanSyncedTrackings( data["sc"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0)
                    saveData()
                }

            } else {
                // When "s" is false or absent, the current time is recorded, so unforced syncs
                // back off for an interval.
                lastRequestAt.value = CoroutineManager.platform.curTimestamp
            }

        } catch (e: Exception) {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: TrackController: respHandler exception: ${e.message}")
            reqInProgress.value = false
            lastRequestAt.value = CoroutineManager.platform.curTimestamp
        }

        // Also reached after the catch block; the only early return resets the flag on its own.
        reqInProgress.value = false
    }

    internal suspend fun loadData(){
        val data = CoroutineManager.fileManager.readJson(FILENAME, TrackData.serializer())
        if(data != null) {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: TrackController: loadData: ${Json.encodeToString(TrackData.serializer(), data)}")

            tracker.setTrackingData(data)
        }
        // This is set before the replay so that the buffered events are appended rather than
        // buffered again. The replay runs whether or not a file exists.
        dataLoaded.value = true

        // The replay uses the normal update path, so the buffered string is split and saved like a
        // new call.
        updateInPendingTracking(tracker.beforeInitPendingTrackings)
        // Clearing is safe because the launched update already holds the string passed to it.
        tracker.beforeInitPendingTrackings = ""
    }

    internal suspend fun saveData(){
        // Before initialise, nothing is written, so the file cannot be overwritten with an empty
        // buffer.
        if(!initDone) return

        val dataToSave: TrackData  = tracker.getTrackingData()
        CoroutineManager.fileManager.writeJson(FILENAME, dataToSave, TrackData.serializer())

        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: TrackController: saveData: ${Json.encodeToString(TrackData.serializer(), tracker.getTrackingData())}")
    }
}
