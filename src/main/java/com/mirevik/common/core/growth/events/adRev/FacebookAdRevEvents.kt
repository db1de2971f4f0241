/*
 * Counts ad impressions and sums their revenue per placement (banner, interstitial, rewarded
 * video), plus in-app purchase revenue, and reports each sum through the platform's Facebook ad
 * revenue event once that placement's count reaches its configured threshold. Totals are kept
 * across sessions through the fbadreve_ JSON keys in loadData and saveData, and stored totals are
 * added to anything counted before the first load. Events fire only after loadData has finished,
 * the runtimes have enabled the feature and setupConfigAndUserDataForEvents has supplied a config.
 * After a firing, the sent totals are reset and Controller.saveData is requested.
 */
package com.mirevik.common.core.growth.events.adRev

import com.mirevik.common.core.Controller
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.User
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object FacebookAdRevEvents {
    /**
     * Becomes true after the first successful loadData. Until then saveData returns its input
     * unchanged, so the stored totals are not replaced by unloaded in-memory values.
     */
    @Volatile
    private var initDone = false

    /**
     * Only the first call to setupConfigAndUserDataForEvents sets this, and later calls leave it
     * unchanged. While it is null, checkAndFireEvents does nothing and the totals keep growing.
     */
    private var facebookAdRevEventConfig: FacebookAdRevEventConfig? = null
    /**
     * True only once the runtimes report the feature as enabled. Every firing check is gated on
     * this flag.
     */
    @Volatile
    internal var featureRunning = false
    /**
     * Count and revenue for each placement since its last firing. Each pair is reset to zero
     * together when its event fires.
     */
    private var numBanners = 0
    private var bnRev = 0.0
    private var numITs = 0
    private var itRev = 0.0
    private var numRVs = 0
    private var rvRev = 0.0
    private var iapRevenue = 0.0

    /**
     * Runs on the features scope. It is skipped only when both flags are set, so after a load with
     * the feature disabled, a later call reruns initialise without adding the stored data again.
     */
    internal fun loadData(data: JsonObject?) {
        CoroutineManager.scopeFeatures.launch {
            if (initDone && featureRunning) return@launch

            try {
                // Stored totals are added to revenue reported before the first successful load; a
                // later load keeps the live totals.
                if (data != null && !initDone) {
                    // Missing or non-numeric keys add zero. For example, a stored fbadreve_bn of 3
                    // plus 1 banner counted before loading gives 4.
                    numBanners += data["fbadreve_bn"]?.jsonPrimitive?.intOrNull ?: 0
                    bnRev += data["fbadreve_bnRev"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    numITs += data["fbadreve_it"]?.jsonPrimitive?.intOrNull ?: 0
                    itRev += data["fbadreve_itRev"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    numRVs += data["fbadreve_rv"]?.jsonPrimitive?.intOrNull ?: 0
                    rvRev += data["fbadreve_rvRev"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    iapRevenue += data["fbadreve_iap"]?.jsonPrimitive?.doubleOrNull ?: 0.0

                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: loadData: numBanners: $numBanners")
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: loadData: banner rev: $bnRev")

                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: loadData: numITs: $numITs")
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: loadData: it rev: $itRev")

                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: loadData: numRVs: $numRVs")
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: loadData: rv rev: $rvRev")

                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: loadData: iapRevenue: $iapRevenue")
                }
            } catch (e: Exception) {
                // initDone stays false here and initialise is not called, so a later loadData can
                // try again.
                platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: loadData: exception: $e")
                return@launch
            }

            initDone = true
            initialise()
        }
    }

    /**
     * Runs in the features context. It copies the input and overwrites only the fbadreve_ keys,
     * leaving the other keys as they are. On any exception the input is returned unchanged.
     */
    internal suspend fun saveData(data: JsonObject): JsonObject {
        return withContext(CoroutineManager.scopeFeatures.coroutineContext) {
            if (!initDone) return@withContext data

            try {
                val dataToSave = buildJsonObject {
                    put("fbadreve_bn", numBanners)
                    put("fbadreve_bnRev", bnRev)

                    put("fbadreve_it", numITs)
                    put("fbadreve_itRev", itRev)

                    put("fbadreve_rv", numRVs)
                    put("fbadreve_rvRev", rvRev)

                    put("fbadreve_iap", iapRevenue)
                }

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: saveData: ${Json.encodeToString(JsonObject.serializer(), dataToSave)}")
                }

                val updatedData = data.toMutableMap()
                dataToSave.entries.forEach { (key, value) ->
                    updatedData[key] = value
                }

                JsonObject(updatedData)
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: saveData: exception: $e")
                data
            }
        }
    }

    private fun initialise() {
        // If the runtimes disable the feature, featureRunning stays false and no event can fire.
        val isFeatureEnabled = FacebookAdRevEventsRuntimes.loadRuntimes()
        if (!isFeatureEnabled) return

        featureRunning = true // this must be set before calling checkAndFireEvents
        checkAndFireEvents()
    }

    internal fun setupConfigAndUserDataForEvents(
        switchFlag: Int,
        maxSecToFire: Long,
        numBanners: Int,
        numInterstitials: Int,
        numRewardedVideos: Int,
        iap: Int
    ) {
        if (facebookAdRevEventConfig == null) {
            facebookAdRevEventConfig = FacebookAdRevEventConfig(
                switchFlag,
                maxSecToFire,
                numBanners,
                numInterstitials,
                numRewardedVideos,
                iap
            )
        }
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: setupConfigAndUserDataForEvents: facebookAdRevEventConfig: $facebookAdRevEventConfig")
    }

    /**
     * Called after every update and once from initialise. It checks the thresholds of all
     * placements independently, so a single call can fire several events.
     */
    private fun checkAndFireEvents() {
        if (!featureRunning) return
        if (facebookAdRevEventConfig == null) return

        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: checkAndFireEvents: switch: ${facebookAdRevEventConfig!!.switch}")
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: checkAndFireEvents: maxSecToFire: ${facebookAdRevEventConfig!!.maxSecToFire} ${CoroutineManager.platform.curTimestamp - User.installTimestamp}")
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: checkAndFireEvents: numBanners: ${facebookAdRevEventConfig!!.numBanners} $numBanners $bnRev")
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: checkAndFireEvents: numITs: ${facebookAdRevEventConfig!!.numITs} $numITs $itRev")
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: checkAndFireEvents: numRVs: ${facebookAdRevEventConfig!!.numRVs} $numRVs $rvRev")
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: checkAndFireEvents: iap: ${facebookAdRevEventConfig!!.iap} $iapRevenue")

        if (facebookAdRevEventConfig!!.switch == 0) return
        // Once more time than maxSecToFire has passed since User.installTimestamp, nothing fires
        // any more, although updates keep adding to the totals. With maxSecToFire 86400, an
        // elapsed value of 90000 returns here.
        if (CoroutineManager.platform.curTimestamp - User.installTimestamp > facebookAdRevEventConfig!!.maxSecToFire) return
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: checkAndFireEvents: firing event")

        var needToSaveData = false

        // The check is >=, so with a threshold of 3 the third banner fires the sum of three
        // revenues and then resets both values. A threshold of 0 fires on every check, even when
        // the revenue is 0.0.
        if (numBanners >= facebookAdRevEventConfig!!.numBanners) {
            CoroutineManager.platform.fireFacebookAdRevEvent(bnRev)
            bnRev = 0.0
            numBanners = 0
            needToSaveData = true
        }

        if (numITs >= facebookAdRevEventConfig!!.numITs) {
            CoroutineManager.platform.fireFacebookAdRevEvent(itRev)
            itRev = 0.0
            numITs = 0
            needToSaveData = true
        }

        if (numRVs >= facebookAdRevEventConfig!!.numRVs) {
            CoroutineManager.platform.fireFacebookAdRevEvent(rvRev)
            rvRev = 0.0
            numRVs = 0
            needToSaveData = true
        }

        // Unlike the ad placements, IAP has no count threshold. Any nonzero total fires while iap
        // is nonzero, and this includes a negative total.
        if (facebookAdRevEventConfig!!.iap != 0 && iapRevenue != 0.0) {
            CoroutineManager.platform.fireFacebookAdRevEvent(iapRevenue)
            iapRevenue = 0.0
            needToSaveData = true
        }

        // Saving right after a reset keeps a restart from reloading the revenue that was already
        // sent.
        if (needToSaveData) {
            Controller.saveData()
        }
    }

    /**
     * Updates from different callers are serialized only as far as scopeFeatures runs its
     * coroutines one at a time.
     */
    fun updateAdRevenue(adPlacement: String, rev: Double) {
        CoroutineManager.scopeFeatures.launch {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: FacebookAdRevEvents: updateAdRevenue: $adPlacement $rev")

            // Any other placement string changes no totals, but the check below still runs and can
            // fire pending events.
            when (adPlacement) {
                "banner" -> {
                    numBanners++
                    bnRev += rev
                }
                "interstitial" -> {
                    numITs++
                    itRev += rev
                }
                "rewarded_video" -> {
                    numRVs++
                    rvRev += rev
                }
            }

            checkAndFireEvents()
        }
    }

    /**
     * The revenue is added as given, so a negative value lowers the pending IAP total.
     */
    fun updateIapRevenue(rev: Double) {
        CoroutineManager.scopeFeatures.launch {
            iapRevenue += rev

            checkAndFireEvents()
        }
    }
}
