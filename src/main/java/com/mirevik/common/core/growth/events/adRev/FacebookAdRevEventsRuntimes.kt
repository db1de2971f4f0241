/*
 * Reads the "fb_ad_rev_events" runtime entry as a JSON object and stores six integer settings in
 * private fields. Each setting is logged when Util.shouldLog() allows. The settings are then
 * passed to FacebookAdRevEvents.setupConfigAndUserDataForEvents. loadRuntimes returns true only
 * after that call returns. An empty entry, unparsable text or a non-object root makes it return
 * false before any field changes.
 */
package com.mirevik.common.core.growth.events.adRev

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object FacebookAdRevEventsRuntimes {
    /**
     * These fields persist between calls and only loadRuntimes writes them. A key that is missing,
     * JSON null or not a number sets its field to 0.
     */
    private var numBanners: Int = 0
    private var iap: Int = 0
    private var numInterstitials: Int = 0
    private var numRewardedVideos: Int = 0
    private var switchFlag: Int = 0
    private var daysToFire: Int = 0

    fun loadRuntimes(): Boolean {
        val runtimeString = RuntimeManager.getRuntimeData("fb_ad_rev_events")

        if (runtimeString == "") {
            return false
        }

        val runtimeObject = try {
            Json.parseToJsonElement(runtimeString).jsonObject
        } catch (_: Throwable) {
            return false
        }

        try {
            switchFlag = runtimeObject["s"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            // For example, t = 2 becomes (2 + 1) * 86400 = 259200 seconds in the call below, so t
            // = 0 or a missing t still gives a one-day window.
            daysToFire = runtimeObject["t"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            numBanners = runtimeObject["bn"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            numInterstitials = runtimeObject["it"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            numRewardedVideos = runtimeObject["rv"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            iap = runtimeObject["iap"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: FacebookAdRevEventsRuntimes: loadRuntimes: switch: $switchFlag")
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: FacebookAdRevEventsRuntimes: loadRuntimes: days for firing event: $daysToFire")
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: FacebookAdRevEventsRuntimes: loadRuntimes: num banners: $numBanners")
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: FacebookAdRevEventsRuntimes: loadRuntimes: num interstitials: $numInterstitials")
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: FacebookAdRevEventsRuntimes: loadRuntimes: num rewarded videos: $numRewardedVideos")
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: FacebookAdRevEventsRuntimes: loadRuntimes: iap: $iap")
            }

            // days are converted to seconds for the firing window
            FacebookAdRevEvents.setupConfigAndUserDataForEvents(
                switchFlag,
                ((daysToFire + 1) * 86400).toLong(),
                numBanners,
                numInterstitials,
                numRewardedVideos,
                iap,
            )

            return true
        } catch (e: Exception) {
            // Reached when a key holds an array or object, because jsonPrimitive throws, or when
            // the setup call throws. Fields assigned before the failure keep their new values.
            platformLog("MireVikSDK: Kmp: FacebookAdRevEventsRuntimes: loadRuntimes: exception: $e")
            return false
        }
    }
}
