/*
 * Tracks which post-install retention days (1, 2, 3, 5 and 7) have been reported, and fires each
 * day's analytics events once while the current time is inside that day's 24-hour window. loadData
 * restores the status map from JSON on the feature coroutine scope, sets initDone and then runs
 * the check. saveData merges the map back into a caller's JSON. checkAndFireEvents updates the
 * shared map and asks Controller to persist when anything fired. Until a load succeeds, saveData
 * returns its input unchanged and the check does nothing.
 */
package com.mirevik.common.core.growth.events.retention

import com.mirevik.common.core.Controller
import com.mirevik.common.core.growth.events.GrowthConstants
import com.mirevik.common.supplemental.Constants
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
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object RetentionEvents {
    @kotlin.concurrent.Volatile
    private var initDone = false
    /**
     * Maps a day string such as "3" to whether its events have fired; stays null until loadData
     * runs.
     */
    private var retentionEventsStatus : MutableMap<String, Boolean>? = null
    internal fun  loadData(data: JsonObject?) {
        CoroutineManager.scopeFeatures.launch {
            // After one successful load, later calls return here so the in-memory status is not
            // overwritten.
            if (initDone) return@launch
            try {
                retentionEventsStatus = mutableMapOf<String, Boolean>()
                if (data != null) {
                    data["ret_events_status"]?.jsonObject?.let { // load ret_events_status
                        // Values that are not booleans become false, so that day stays eligible to
                        // fire.
                        retentionEventsStatus = it.mapValues { (key, value) ->
                            value.jsonPrimitive.booleanOrNull ?: false
                        }.toMutableMap()
                    }
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: RetentionEvents: loadData: retentionEventsStatus: " + retentionEventsStatus.toString())
                    }
                }
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: RetentionEvents: loadData: exception: " + e)
                // initDone stays false here, so a later loadData can retry and saveData keeps
                // returning its input untouched.
                return@launch
            }
            initDone = true
            checkAndFireEvents()
        }
    }

    internal suspend fun saveData(data: JsonObject): JsonObject = withContext(CoroutineManager.scopeFeatures.coroutineContext) {
        if (!initDone) return@withContext data
        try {
            val savedData = buildJsonObject {
                put("ret_events_status", buildJsonObject { // save ret_events_status
                    retentionEventsStatus?.forEach { (key, value) ->
                        put(key, JsonPrimitive(value))
                    }
                })
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: RetentionEvents: saveData: " + Json.encodeToString(JsonObject.serializer(), savedData))
            }
            // Top-level keys from savedData replace the same keys in data and leave the others
            // alone; for example, {"a":1,"ret_events_status":{}} keeps "a" and gets the new status
            // object.
            val  finalData = data.toMutableMap()
            savedData.forEach { (key, value) ->
                finalData[key] = value
            }
            JsonObject(finalData)
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: RetentionEvents: saveData: exception: " + e)
            return@withContext data
        }
    }


    internal fun checkAndFireEvents() {
        CoroutineManager.scopeFeatures.launch {
            if (!initDone) return@launch
            if (retentionEventsStatus == null) return@launch
            val installTimestamp = User.installTimestamp
            val curTime = CoroutineManager.platform.curTimestamp
            var atLeastOneEventFired = false
            // With no token table for the current app, nothing fires, including the Facebook and
            // Firebase events.
            val eventTokens = GrowthConstants.ADJUST_EVENT_TOKENS[Constants.CurrentAppName] ?: return@launch
            listOf("1", "2", "3", "5", "7").forEach { days ->
                if(!retentionEventsStatus!!.containsKey(days)) {
                    retentionEventsStatus!![days] = false
                }
                if (retentionEventsStatus!![days] == true) {
                    return@forEach
                }
                // The offset is in the same unit as 24 * 60 * 60; for example, day "3" gives
                // 259200.
                val dayTimestamp = days.toInt() * 24 * 60 * 60
                // With an install time of 0, day 3 fires only while curTime is in [259200,
                // 345600); a day whose window passes unchecked stays false.
                if (curTime >= installTimestamp + dayTimestamp && curTime < installTimestamp + dayTimestamp + 24 * 60 * 60) {
                    // The day is marked before the platform calls, so it fires at most once per
                    // status map.
                    retentionEventsStatus!![days] = true// fire event
                    atLeastOneEventFired = true
                    val facebookEventName = GrowthConstants.RETENTION_EVENT_NAMES[days]
                    val adjustEventToken = eventTokens[days]
                    if (adjustEventToken.isValidString()) {
                        CoroutineManager.platform.fireAdjustEvent(adjustEventToken!!)
                    }
                    if (facebookEventName.isValidString()) {
                        CoroutineManager.platform.fireFacebookEvent(facebookEventName!!)
                    }
                    // Firebase gets the same event name as Facebook.
                    if (facebookEventName.isValidString()) {
                        CoroutineManager.platform.fireFirebaseEvent(facebookEventName!!)
                    }
                }
            }
            if(atLeastOneEventFired) {
                // Saving happens only when a day fired, so keys just added as false are not
                // persisted on their own.
                Controller.saveData()
            }
        }
    }
}
