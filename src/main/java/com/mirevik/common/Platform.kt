/*
 * Declares the contract that shared code calls for time, settings, file content, hashing, HTTP,
 * coroutine dispatchers, device data, and event reporting to analytics, ad and purchase services.
 * getPlatform returns an AndroidPlatform as the implementation. The interface holds no logic, so
 * the units, threading and failure behaviour of each member come from the implementing class.
 */
package com.mirevik.common

import com.russhwolf.settings.Settings

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse

import kotlinx.coroutines.CoroutineDispatcher

interface Platform {

    val buildNumber: Int

    val packageName: String

    val client: Int

    val curTimestamp: Long

    val curTimestampMs: Long

    val utcOffset: Int

    /**
     * These three dispatchers let shared coroutines choose the main, IO or default context through
     * this interface.
     */
    val dispatcherMain: CoroutineDispatcher

    val dispatcherIO: CoroutineDispatcher

    val dispatcherDefault: CoroutineDispatcher

    fun deviceId(): String

    fun fileExists(directoryName: String?, fileName: String?): Boolean

    fun deleteMainContent(directoryName: String, levelNum: Int): Boolean

    /**
     * This takes the HttpResponse itself rather than its bytes, so the implementation reads the
     * body. As a suspend function, it must be called from a coroutine.
     */
    suspend fun unzipMainContentToDirectory(directoryName: String, response: HttpResponse, levelNum: Int): List<String>

    val httpClient: HttpClient

    fun sha256Hex(input: String): String

    fun formatDouble(value: Double): String

    fun shouldLog(): Boolean

    /**
     * name is nullable, and each implementation decides what a null name maps to.
     */
    fun provideSettings(name: String?): Settings

    fun hourStartTimestamp(timestamp: Long): Long

    val midnightTimestamp: Long

    fun midnightTimestamp(timestamp: Long): Long

    fun dMinusNDaysMidnightTimestamp(nDays: Int): Long

    fun getMidnightDateInYYYYMMDD(useUTC: Boolean): String

    fun updateInPendingTracking(trackings: String?)

    fun sendMireVikSDKInitCallbackToUnity()

    fun sendMainContentVariantUserStatus(fireTracking: Boolean)

    fun sendMainContentLevelAsString(data: String?)

    fun sendPuzzleMasterData(
        midnightTime: Long,
        showFtue: Boolean,
        totalProg: Int,
        curGoalProg: Int,
        curGoalId: Int,
        goalsData: String,
    )

    fun sendPuzzleMasterExpiryRewards(rewardsData: String)

    /**
     * DeviceInfoAndroid.collect builds this same DeviceInfo type from the Android Activity.
     */
    fun collectDeviceInfo(): DeviceInfo

    fun requestATTPermission()

    fun sendPuzzleMasterAutoTrigger()

    suspend fun awaitLegacyHistoricLoad()

    suspend fun emitInitLoaderFailIfAny()

    fun getExperimentChosenVariant(name: String): Int

    fun getRuntimeData(name: String): String

    fun verifyAndTrackPurchase(
        revenue: Double,
        currency: String,
        productId: String,
        storeIdentifier: String,
        orderId: String,
        localPrice: Double,
        localCurrencyCode: String,
    )

    fun fireIapAttemptEvent(
        revenue: Double,
        currency: String,
        productId: String,
        storeIdentifier: String,
        orderId: String,
        localPrice: Double,
        localCurrencyCode: String,
    )

    /**
     * This overload and the next share an event name; the second also passes a revenue value.
     */
    fun fireFirebaseEvent(eventName: String)
    fun fireFirebaseEvent(eventName: String, rev: Double)

    fun fireFbAemEvent(name: String)

    fun fireFacebookEvent(eventName: String)

    fun fireFacebookAdRevEvent(rev: Double)

    fun fireAdjustEvent(eventToken: String)

    fun fireAdjustWeb2AppEvent(eventToken: String, hashedCountryCode: String)

    val isAdjustInitDone: Boolean

    fun fireAdjustIdTracking()

    /**
     * The result is a nullable Boolean, so callers must handle null as a third outcome besides
     * true and false.
     */
    suspend fun forceCloseAd(): Boolean?

    fun forceCloseAdDone()
}
