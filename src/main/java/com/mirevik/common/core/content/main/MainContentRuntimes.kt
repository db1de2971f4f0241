/*
 * Loads the main-content runtime settings for one experiment variant and keeps the
 * `track_fraction` threshold that decides whether tracking fires. `loadRuntimes` reads the
 * variant's named data from `RuntimeManager`, parses it as a JSON object and stores the threshold.
 * `shouldFireTracking` compares the user's own value against it. Call `loadRuntimes` first, or the
 * threshold stays 0.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import com.mirevik.common.supplemental.user.User
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object MainContentRuntimes {

    /**
     * Holds the threshold shared by both methods. It is replaced only when parsing reaches the
     * `track_fraction` step, and a missing or non-integer value (such as "25%") becomes 0.
     */
    private var trackingFraction: Int = 0

    fun loadRuntimes(expVariant: Int): Boolean{
        // Any variant other than 2 or 3, including 1, 0 or negatives, falls through to the var1
        // data.
        val runtimeDataName = when (expVariant) {
            2 -> "main_content_var2"
            3 -> "main_content_var3"
            else -> "main_content_var1"
        }

        val runtimeData = RuntimeManager.getRuntimeData(runtimeDataName)
        if (runtimeData == "") {
            return false
        }

        val mainContentRuntimeJsonObject: JsonObject = try {
            Json.parseToJsonElement(runtimeData).jsonObject
        } catch (e: Throwable) {
            return false
        }

        try {
            // If `track_fraction` is present but not a JSON primitive, `jsonPrimitive` throws, and
            // the catch below returns false with the old threshold kept.
            val trackingFractionStr = mainContentRuntimeJsonObject["track_fraction"]?.jsonPrimitive?.contentOrNull ?: ""
            trackingFraction = trackingFractionStr.toIntOrNull() ?: 0

            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: MainContentRuntimes: loadRuntimes: trackingFraction: $trackingFraction")
            return true
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: MainContentRuntimes: loadRuntimes: exception: $e")
            return false
        }
    }

    fun shouldFireTracking(): Boolean {
        // The comparison is inclusive: a user value of 30 against a threshold of 30 fires, and a
        // threshold of 0 fires only for user values of 0 or less.
        return User.trackingFraction <= trackingFraction
    }
}
