/*
 * Fills in the shared Platform contract for Android with coroutine dispatchers, an OkHttp-backed
 * Ktor client, clock and device helpers, settings storage, content-file handling and tracking and
 * ad calls. Nearly every member forwards to UtilAndroid, MireVikAndroid, PrefManagerAndroid,
 * ZipFileManagerAndroid or ForceCloseAdsAndroid. Nullable inputs and results are turned into empty
 * strings, empty lists or false at this boundary. The iOS-style and PuzzleMaster calls do nothing
 * here. Two suspend helpers deal with initialization: one waits for the legacy historic loader,
 * and the other reports any loader failures as a single tracking record.
 */
package com.mirevik.common

import com.mirevik.common.core.ads.forceClose.ForceCloseAdsAndroid
import com.mirevik.common.core.historic.HistoricDataCore
import com.mirevik.common.supplemental.MireVikAndroid
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.UtilAndroid
import com.mirevik.common.supplemental.diskIO.PrefManagerAndroid
import com.mirevik.common.supplemental.diskIO.ZipFileManagerAndroid
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.util.awaitKmp
import com.russhwolf.settings.Settings

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.statement.HttpResponse

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Android actual implementation of [Platform].
 */
class AndroidPlatform : Platform {
    override val client: Int = 0
    override val dispatcherIO: CoroutineDispatcher = Dispatchers.IO
    override val dispatcherDefault: CoroutineDispatcher = Dispatchers.Default
    /**
     * Dispatchers.Main needs the Android main looper, which kotlinx-coroutines-android provides,
     * so work sent here runs on the UI thread.
     */
    override val dispatcherMain: CoroutineDispatcher = Dispatchers.Main

    /** Ktor HTTP client using the OkHttp engine. */
    override val httpClient: HttpClient = HttpClient(OkHttp)

    /**
     * These are get() properties and not stored values, so every read calls UtilAndroid again. The
     * time values below therefore follow the clock instead of staying fixed at construction.
     */
    override val packageName: String get() = UtilAndroid.getApplicationPackageName()
    override val buildNumber: Int get() = UtilAndroid.getBuildNumber()

    override val curTimestamp: Long get() = UtilAndroid.getCurrentTimeStamp()
    override val curTimestampMs: Long get() = UtilAndroid.getCurrentTimeStampMs()
    override val utcOffset: Int get() = UtilAndroid.getUTCOffsetInSeconds()
    override val midnightTimestamp: Long get() = UtilAndroid.getMidnightTimestamp()

    override fun hourStartTimestamp(timestamp: Long): Long = UtilAndroid.getHourStartTimestamp(timestamp)
    override fun midnightTimestamp(timestamp: Long): Long = UtilAndroid.getMidnightTimestamp(timestamp)
    override fun dMinusNDaysMidnightTimestamp(nDays: Int): Long = UtilAndroid.getDMinusNDaysMidnightTimestamp(nDays)
    override fun getMidnightDateInYYYYMMDD(useUTC: Boolean): String = UtilAndroid.getMidnightDateInYYYYMMDD(useUTC)
    override fun formatDouble(value: Double): String = UtilAndroid.formatDouble(value)
    /**
     * A null device id from UtilAndroid becomes an empty string, so callers always receive a
     * non-null value.
     */
    override fun deviceId(): String = UtilAndroid.getDeviceId() ?: ""
    override fun sha256Hex(input: String): String = UtilAndroid.sha256Hex(input)

    /**
     * A null name is passed straight through, and PrefManagerAndroid decides which store it means.
     */
    override fun provideSettings(name: String?): Settings = PrefManagerAndroid.provideSettings(name)

    override fun collectDeviceInfo(): DeviceInfo = DeviceInfoAndroid.collect()

    // Delegations to MireVikAndroid.
    override fun forceCloseAdDone() = MireVikAndroid.forceCloseAdDone()
    override fun shouldLog(): Boolean = MireVikAndroid.shouldLog()
    /**
     * Android has no ATT prompt, so this and fireFbAemEvent do nothing and return at once.
     */
    override fun requestATTPermission() { /* no-op on Android */ }
    override fun fireAdjustIdTracking() = MireVikAndroid.fireAdjustIdTracking()
    override fun fireFbAemEvent(name: String) { /* no-op on Android */ }
    override fun fireAdjustEvent(eventToken: String) = MireVikAndroid.fireAdjustEvent(eventToken)
    override fun fireAdjustWeb2AppEvent(eventToken: String, hashedCountryCode: String) =
        MireVikAndroid.fireAdjustWeb2AppEvent(eventToken, hashedCountryCode)
    override fun fireFacebookEvent(eventName: String) = MireVikAndroid.fireFacebookEvent(eventName)
    override fun fireFirebaseEvent(eventName: String) = MireVikAndroid.fireFirebaseEvent(eventName)
    override fun fireFirebaseEvent(eventName: String, rev: Double) = MireVikAndroid.fireFirebaseEvent(eventName, rev)
    override fun fireFacebookAdRevEvent(rev: Double) = MireVikAndroid.fireFacebookAdRevEvent(rev)
    override val isAdjustInitDone: Boolean get() = MireVikAndroid.isAdjustInitDone()
    override fun fireIapAttemptEvent(revenue: Double, currency: String, productId: String,
        storeIdentifier: String, orderId: String, localPrice: Double, localCurrencyCode: String) =
        MireVikAndroid.fireIapAttemptEvent(revenue, currency, productId, storeIdentifier,
            orderId, localPrice, localCurrencyCode)
    override fun verifyAndTrackPurchase(revenue: Double, currency: String, productId: String,
        storeIdentifier: String, orderId: String, localPrice: Double, localCurrencyCode: String) =
        MireVikAndroid.verifyAndTrackPurchase(revenue, currency, productId, storeIdentifier,
            orderId, localPrice, localCurrencyCode)
    override fun getExperimentChosenVariant(name: String): Int = MireVikAndroid.getExperimentChosenVariant(name)
    override fun getRuntimeData(name: String): String = MireVikAndroid.getRuntimeData(name)
    /**
     * A null tracking string is sent on as an empty string, because the MireVikAndroid call takes
     * a non-null value.
     */
    override fun updateInPendingTracking(trackings: String?) = MireVikAndroid.updateInPendingTracking(trackings ?: "")
    override fun sendMireVikSDKInitCallbackToUnity() {
        // The init callback always goes to Unity; only the log line depends on the shouldLog flag.
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [INIT] Platform.android.sendMireVikSDKInitCallbackToUnity: firing")
        }
        MireVikAndroid.sendMireVikSDKInitCallbackToUnity()
    }

    /**
     * This waits for the future returned by kickLegacyHistoricLoader. Any Throwable from starting
     * or awaiting it is logged and not rethrown, so the caller continues whether or not the legacy
     * load finished.
     */
    override suspend fun awaitLegacyHistoricLoad() {
        try {
            val future = MireVikAndroid.kickLegacyHistoricLoader()
            future.awaitKmp()
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: Platform: awaitLegacyHistoricLoad: exception: ${e}")
        }
    }

    /**
     * The three MireVikAndroid flags and HistoricDataCore.initFailed are read once at the start.
     * The record that follows reflects their state at that moment.
     */
    override suspend fun emitInitLoaderFailIfAny() {
        val runtimesFailed = MireVikAndroid.runtimesLoadFailed()
        val experimentsFailed = MireVikAndroid.experimentsLoadFailed()
        val legacyHistoricFailed = MireVikAndroid.legacyHistoricLoadFailed()
        val initFailed = HistoricDataCore.initFailed.value
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-INIT] Platform.android.emitInitLoaderFailIfAny: flags " +
                "runtimes=$runtimesFailed experiments=$experimentsFailed legacyHistoric=$legacyHistoricFailed historicCore=$initFailed")
        }
        // When no flag is set, nothing is queued, so a clean start produces no init_loader_fail
        // record.
        if (!runtimesFailed && !experimentsFailed && !legacyHistoricFailed && !initFailed) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [HIST-INIT] Platform.android.emitInitLoaderFailIfAny: all false, not emitting")
            }
            return
        }
        // Each flag becomes "1" or "0" in a fixed slot: runtimes in s1, experiments in s2, legacy
        // historic in s3, historic core in s4. For example, if only experiments failed, the record
        // is s1="0", s2="1", s3="0", s4="0".
        val track = TrackerShared()
        track.parent = "init_loader_fail"
        track.s1 = if (runtimesFailed) "1" else "0"
        track.s2 = if (experimentsFailed) "1" else "0"
        track.s3 = if (legacyHistoricFailed) "1" else "0"
        track.s4 = if (initFailed) "1" else "0"
        // Queued through TrackController directly, not through updateInPendingTracking above,
        // which hands the string to MireVikAndroid.
        TrackController.updateInPendingTracking(track.getString())
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-INIT] Platform.android.emitInitLoaderFailIfAny: " +
                "TRACK_INIT_LOADER_FAIL emitted s1=${track.s1} s2=${track.s2} s3=${track.s3} s4=${track.s4}")
        }
    }

    override fun sendMainContentVariantUserStatus(fireTracking: Boolean) =
        MireVikAndroid.sendMainContentVariantUserStatus(fireTracking)
    override fun sendMainContentLevelAsString(data: String?) =
        MireVikAndroid.sendMainContentLevelAsString(data ?: "")
    /**
     * A null list from the unzip is returned as an empty list, so callers cannot tell a failed
     * unzip from an archive with no files.
     */
    override suspend fun unzipMainContentToDirectory(directoryName: String, response: HttpResponse, levelNum: Int): List<String> =
        ZipFileManagerAndroid.unzipMainContentToDirectory(directoryName, response, levelNum) ?: emptyList()
    /**
     * The && chain stops early on a null name and returns false, so ZipFileManagerAndroid only
     * ever receives non-null names.
     */
    override fun fileExists(directoryName: String?, fileName: String?): Boolean =
        directoryName != null && fileName != null && ZipFileManagerAndroid.fileExists(directoryName, fileName)
    override fun deleteMainContent(directoryName: String, levelNum: Int): Boolean =
        ZipFileManagerAndroid.deleteMainContent(directoryName, levelNum)
    /**
     * This suspends until ForceCloseAdsAndroid returns its Boolean result.
     */
    override suspend fun forceCloseAd(): Boolean = ForceCloseAdsAndroid.forceCloseAd()

    // region PuzzleMaster — no-ops on Android
    override fun sendPuzzleMasterData(midnightTime: Long, showFtue: Boolean, totalProg: Int,
        curGoalProg: Int, curGoalId: Int, goalsData: String) { /* no-op */ }
    /**
     * PuzzleMaster data has no Android receiver, so these calls and sendPuzzleMasterData drop
     * their arguments.
     */
    override fun sendPuzzleMasterExpiryRewards(rewardsData: String) { /* no-op */ }
    override fun sendPuzzleMasterAutoTrigger() { /* no-op */ }
    // endregion
}
