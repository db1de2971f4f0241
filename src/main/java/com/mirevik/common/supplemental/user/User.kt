/*
 * Holds the current user's profile as a process-wide singleton: a UserData record saved as JSON in
 * a file, plus read-only values taken from a UserDataV1 object supplied from outside. initialise
 * creates a default record and reads the file on the features coroutine scope. It then writes
 * device info and any attribution values that arrived early, and completes loadedDeferred. Most
 * setters launch onto that scope and wait for loadedDeferred before writing, so a write is not
 * lost when the file's record replaces the default one; many also forward the value to
 * UserStateManager. Nothing reaches disk until saveDataKmp is called, and it runs one write at a
 * time under a mutex.
 */
package com.mirevik.common.supplemental.user

import com.mirevik.common.DeviceInfo
import com.mirevik.common.core.ads.Ads
import com.mirevik.common.core.historic.UserStateManager
import com.mirevik.common.core.workers.WorkersIP
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object User {
    private const val FILENAME = "user.json"

    /**
     * Guards initialise so the load runs once; any later call returns at once.
     */
    private var initDone = false
    /**
     * Volatile so getters and the adjust setters on other threads see when the file read has
     * finished. It is set before device info is written and again in finally, so it is true even
     * after a failed read.
     */
    @Volatile internal var loadDone = false
    private var userData: UserData? = null
    private var userDataV1: UserDataV1? = null
    private val saveMutex = Mutex()
    /**
     * Completed in loadData's finally block whether the read succeeded or threw, so setters
     * waiting on it also resume after a failed read.
     */
    internal val loadedDeferred = CompletableDeferred<Unit>()

    // Values received before loadData finished; applied in fireAdjustIdTracking
    private var trackerToken: String = "-1"
    /**
     * The string "-1" marks a value as not yet received. fireAdjustIdTracking copies only values
     * that differ from it, and the adjust getters return the same marker when there is no record.
     */
    private var trackerName: String = "-1"
    private var networkName: String = "-1"
    private var campaignName: String = "-1"
    private var creative: String = "-1"
    private var adGroup: String = "-1"

    /**
     * Installs a default UserData before loading, so getters and setters have a record even when
     * no file exists. The caller suspends while the load runs in the features scope's context, and
     * only afterwards is the platform asked for tracking permission.
     */
    internal suspend fun initialise() {
        if (initDone) return
        initDone = true

        userData = UserData()

        withContext(CoroutineManager.scopeFeatures.coroutineContext) {
            loadData()
        }

        CoroutineManager.platform.requestATTPermission()
    }

    /**
     * Supplies the object behind the V1 getters below; until it is called they return their
     * fallbacks of empty id, zero counts and false.
     */
    fun setUserDataV1(obj: UserDataV1) {
        userDataV1 = obj
    }

    val loadDataDone: Boolean
        get() = loadDone

    /**
     * When the JSON file yields a record, it replaces the default one; a null result keeps the
     * default. Any exception is logged and swallowed, and the finally block still marks loading as
     * done.
     */
    private suspend fun loadData() {
        try {
            val data = CoroutineManager.fileManager.readJson(FILENAME, UserData.serializer()) as UserData?
            if (data != null) {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: User: loadData: ${Json.encodeToString(UserData.serializer(), data)}")
                }
                userData = data
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: User: loadData: done")
            }
            // From here on, the adjust setters stop keeping pending copies and write only into the
            // loaded record.
            loadDone = true

            // Write device info fields to userData
            writeDeviceInfoToUserData(CoroutineManager.platform.collectDeviceInfo())

            // Runs after the file's record is in place, so attribution values received during
            // loading overwrite the ones read from disk.
            fireAdjustIdTracking()
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: User: loadData: exception: $e")
        } finally {
            loadDone = true
            if (!loadedDeferred.isCompleted) loadedDeferred.complete(Unit)
        }
    }

    /**
     * Does nothing until the load has finished, so an early save cannot overwrite the stored file
     * with the default record.
     */
    private suspend fun saveData() {
        if (!loadDone || userData == null) return
        CoroutineManager.fileManager.writeJson(FILENAME, userData!!, UserData.serializer())
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: User: saveData: ${Json.encodeToString(UserData.serializer(), userData!!)}")
        }
    }

    /**
     * Launches the save on the features scope and holds saveMutex around it, so concurrent calls
     * write the file one after another and not interleaved.
     */
    fun saveDataKmp() {
        CoroutineManager.scopeFeatures.launch {
            saveMutex.withLock { saveData() }
        }
    }

    /**
     * IP-based user info is refreshed only on a new day; daily ad info is updated on every call,
     * with the flag passed through.
     */
    fun updateSessionInfo(newDay: Boolean) {
        if (newDay) WorkersIP.fetchUserInfoFromIpWorker()
        Ads.updateDailyInfo(newDay)
    }

    /**
     * Copies each pending attribution value that differs from "-1" into the record. For example,
     * if only the network name arrived before loading finished, only adjustNetworkName is
     * replaced. The platform hook runs in every case.
     */
    private fun fireAdjustIdTracking() {
        if (trackerToken != "-1") userData?.adjustTrackerToken = trackerToken
        if (trackerName != "-1") userData?.adjustTrackerName = trackerName
        if (networkName != "-1") userData?.adjustNetworkName = networkName
        if (campaignName != "-1") userData?.adjustCampaignName = campaignName
        if (creative != "-1") userData?.adjustCreative = creative
        if (adGroup != "-1") userData?.adjustAdGroup = adGroup
        CoroutineManager.platform.fireAdjustIdTracking()
    }

    /**
     * Goes through the property setters and not the record directly, so each value is also
     * forwarded to UserStateManager.
     */
    private fun writeDeviceInfoToUserData(info: DeviceInfo) {
        curAppVersion = info.curAppVersion
        firstAppVersion = info.firstAppVersion
        deviceCategory = info.deviceCategory
        deviceRam = info.deviceRam
        deviceResolution = info.deviceResolution
    }

    // --- V1 proxied fields ---

    internal val userId: String get() = userDataV1?.userId() ?: ""
    internal val calendarDay: Int get() = userDataV1?.calendarDay() ?: 0
    internal val firstSessionOfDay: Boolean get() = userDataV1?.firstSessionOfDay() ?: false
    internal val sessionNumOfTheDay: Int get() = userDataV1?.sessionNumOfTheDay() ?: 0
    internal val sessionNumLifeTime: Int get() = userDataV1?.sessionNumLifeTime() ?: 0

    internal val puzzleLevelNum: Int
        get() = userDataV1?.puzzleLevelNum() ?: 0

    /**
     * The V1 object is updated only when present, but UserStateManager is updated even when it is
     * absent.
     */
    fun setPuzzleLevelNum(levelNum: Int) {
        userDataV1?.setPuzzleLevelNum(levelNum)
        UserStateManager.updateLevelNum(levelNum)
    }

    internal val installTimestamp: Long get() = userDataV1?.installTimestamp() ?: 0L

    // --- UserData fields, updated on the features scope ---

    var isPayer: Boolean
        get() = userData?.isPayer ?: false
        set(value) {
            // The setter returns before this runs, so a getter called right after may still return
            // the old value. Waiting for the load keeps the value from going into the default
            // record only to be dropped when the file's record replaces it.
            CoroutineManager.scopeFeatures.launch {
                loadedDeferred.await()
                userData?.isPayer = value
                UserStateManager.updateIsPayer(value)
            }
        }

    var trackingFraction: Int
        get() = userData?.trackingFraction ?: -1
        set(value) { CoroutineManager.scopeFeatures.launch { loadedDeferred.await(); userData?.trackingFraction = value } }

    var countryCode: String
        get() = userData?.countryCode ?: ""
        set(value) {
            CoroutineManager.scopeFeatures.launch {
                loadedDeferred.await()
                userData?.countryCode = value
                UserStateManager.updateCountryCode(value)
            }
        }

    var curAttStatus: Int
        get() = userData?.curAttStatus ?: -1
        set(value) {
            CoroutineManager.scopeFeatures.launch {
                loadedDeferred.await()
                userData?.curAttStatus = value
                UserStateManager.updateAttStatus(value)
            }
        }

    var notifsAllowed: Boolean
        get() = userData?.notifsAllowed ?: false
        set(value) {
            CoroutineManager.scopeFeatures.launch {
                loadedDeferred.await()
                userData?.notifsAllowed = value
                UserStateManager.updateNotifsAllowed(value)
            }
        }

    var adjustTrackerToken: String
        get() = userData?.adjustTrackerToken ?: "-1"
        set(value) {
            CoroutineManager.scopeFeatures.launch {
                // The adjust setters do not wait for the load. Before it finishes, the value is
                // also kept in a pending field, because the record written here may be replaced by
                // the file's record; fireAdjustIdTracking then applies it again.
                if (!loadDone) trackerToken = value
                userData?.adjustTrackerToken = value
            }
        }

    var adjustTrackerName: String
        get() = userData?.adjustTrackerName ?: "-1"
        set(value) {
            CoroutineManager.scopeFeatures.launch {
                if (!loadDone) trackerName = value
                userData?.adjustTrackerName = value
            }
        }

    var adjustNetworkName: String
        get() = userData?.adjustNetworkName ?: "-1"
        set(value) {
            CoroutineManager.scopeFeatures.launch {
                if (!loadDone) networkName = value
                userData?.adjustNetworkName = value
                // Network, campaign, creative and ad group are forwarded to UserStateManager;
                // token and name are not.
                UserStateManager.updateAdjustNetwork(value)
            }
        }

    var adjustCampaignName: String
        get() = userData?.adjustCampaignName ?: "-1"
        set(value) {
            CoroutineManager.scopeFeatures.launch {
                if (!loadDone) campaignName = value
                userData?.adjustCampaignName = value
                UserStateManager.updateAdjustCampaign(value)
            }
        }

    var adjustCreative: String
        get() = userData?.adjustCreative ?: "-1"
        set(value) {
            CoroutineManager.scopeFeatures.launch {
                if (!loadDone) creative = value
                userData?.adjustCreative = value
                UserStateManager.updateAdjustCreative(value)
            }
        }

    var adjustAdGroup: String
        get() = userData?.adjustAdGroup ?: "-1"
        set(value) {
            CoroutineManager.scopeFeatures.launch {
                if (!loadDone) adGroup = value
                userData?.adjustAdGroup = value
                UserStateManager.updateAdjustAdGroup(value)
            }
        }

    // --- Device info, set from DeviceInfo on each load ---

    var curAppVersion: String
        get() = userData?.curAppVersion ?: ""
        set(value) {
            // Device info setters write at once with no wait, because writeDeviceInfoToUserData
            // calls them during loadData after the record is in place.
            userData?.curAppVersion = value
            UserStateManager.updateCurAppVersion(value)
        }

    var firstAppVersion: String
        get() = userData?.firstAppVersion ?: ""
        set(value) {
            userData?.firstAppVersion = value
            UserStateManager.updateFirstAppVersion(value)
        }

    var deviceCategory: String
        get() = userData?.deviceCategory ?: ""
        set(value) {
            userData?.deviceCategory = value
            UserStateManager.updateDeviceCategory(value)
        }

    var deviceRam: Int
        get() = userData?.deviceRam ?: 0
        set(value) {
            userData?.deviceRam = value
            UserStateManager.updateDeviceRam(value)
        }

    var deviceResolution: String
        get() = userData?.deviceResolution ?: ""
        set(value) {
            userData?.deviceResolution = value
            UserStateManager.updateDeviceResolution(value)
        }

    // --- Other user fields ---

    var firebaseAppInstanceId: String
        get() = userData?.firebaseAppInstanceId ?: ""
        set(value) {
            // The only setter here that also schedules a save; the value is already in the record
            // when the save is launched.
            CoroutineManager.scopeFeatures.launch {
                loadedDeferred.await()
                userData?.firebaseAppInstanceId = value
                saveDataKmp()
            }
        }

    var fbUserName: String
        get() = userData?.fbUserName ?: ""
        set(value) { CoroutineManager.scopeFeatures.launch { loadedDeferred.await(); userData?.fbUserName = value } }

    var fbEmail: String
        get() = userData?.fbEmail ?: ""
        set(value) { CoroutineManager.scopeFeatures.launch { loadedDeferred.await(); userData?.fbEmail = value } }

    var fbId: String
        get() = userData?.fbId ?: ""
        set(value) { CoroutineManager.scopeFeatures.launch { loadedDeferred.await(); userData?.fbId = value } }

    var ip: String
        get() = userData?.ip ?: ""
        set(value) { CoroutineManager.scopeFeatures.launch { loadedDeferred.await(); userData?.ip = value } }

    var gameEmail: String
        get() = userData?.gameEmail ?: ""
        set(value) { CoroutineManager.scopeFeatures.launch { loadedDeferred.await(); userData?.gameEmail = value } }

    var isReInstallUser: Boolean
        get() = userData?.isReInstallUser ?: false
        set(value) {
            // Waits for the load, then forwards the flag to UserStateManager like isPayer does.
            CoroutineManager.scopeFeatures.launch {
                loadedDeferred.await()
                userData?.isReInstallUser = value
                UserStateManager.updateIsReinstall(value)
            }
        }

    /**
     * Waits for the load like the other setters, but the value is neither forwarded to
     * UserStateManager nor saved.
     */
    var adjustInstallTimestamp: Long
        get() = userData?.adjustInstallTimestamp ?: 0L
        set(value) { CoroutineManager.scopeFeatures.launch { loadedDeferred.await(); userData?.adjustInstallTimestamp = value } }
}
