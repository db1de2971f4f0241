/*
 * Keeps a single `user_state` row in step with the in-memory `User` and `SessionManager` values.
 * `createTable` seeds the row, and `syncAllUserState` copies every field at once inside one
 * database transaction. The per-field updaters each write one column through
 * `HistoricDatabaseManager.runDbAsync`. Most fields follow the same skip rules on both paths:
 * empty strings, non-positive numbers and the Adjust sentinel are not written, so the stored value
 * stays. Booleans, ATT status and the per-day and DAU counters are written as given, while the
 * lifetime session count is guarded only in its single-field updater.
 */
package com.mirevik.common.core.historic

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.SessionManager
import com.mirevik.common.supplemental.user.User

/**
 * Manages the `user_state` table — a single-row snapshot of the current user's core
 * identity and lifecycle fields.
 *
 * Row `id=1` is seeded by [createTable].
 */
object UserStateManager {

    /**
     * Placeholder for a missing Adjust attribution value. Adjust-field updaters skip the
     * write when this value is present, so it never overwrites a stored value.
     */
    private const val ADJUST_NULL_SENTINEL = "-1"

    /** Seeds the single user-state row. Logs and rethrows any failure. */
    internal suspend fun createTable() {
        // Entry and success logs are gated by `Util.shouldLog()`, but the failure log in the catch
        // block is always emitted.
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-INIT] UserStateManager.createTable: entry")
        }
        try {
            // The logged text describes `initRow` as an INSERT OR IGNORE of id 1. On that reading,
            // calling `createTable` again would leave an existing row and its values untouched.
            HistoricDatabaseManager.runDb { db ->
                db.userStateQueries.initRow()
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [HIST-INIT] UserStateManager.createTable: INSERT OR IGNORE id=1 done")
            }
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: UserStateManager: createTable: exception: $e")
            // The rethrow lets the caller see that seeding failed. `syncAllUserState`, by
            // contrast, logs its failures and carries on.
            throw e
        }
    }

    /**
     * Writes all User + SessionManager fields in one `transaction {}` block.
     * Failures are logged and swallowed.
     */
    internal suspend fun syncAllUserState(){
        // All values are read into locals before `runDb` starts. The transaction therefore writes
        // the set as it stood at call time, even if `User` or `SessionManager` change while the
        // write runs.
        val snapIsPayer            = User.isPayer
        val snapIsReinstall        = User.isReInstallUser
        val snapCountryCode        = User.countryCode
        val snapAttStatus          = User.curAttStatus
        val snapNotifsAllowed      = User.notifsAllowed
        val snapAdjCampaign        = User.adjustCampaignName
        val snapAdjNetwork         = User.adjustNetworkName
        val snapAdjAdGroup         = User.adjustAdGroup
        val snapAdjCreative        = User.adjustCreative
        val snapInstallTl          = User.installTimestamp
        val snapLevelNum           = User.puzzleLevelNum
        val snapCalendarDay        = User.calendarDay
        val snapSessionNum         = SessionManager.sessionNumLifetime
        val snapSessionNumOfDay    = SessionManager.sessionNum
        val snapCurAppVersion      = User.curAppVersion
        val snapFirstAppVersion    = User.firstAppVersion
        val snapDeviceCategory     = User.deviceCategory
        val snapDeviceRamMb        = User.deviceRam
        val snapDeviceResolution   = User.deviceResolution
        val snapNumDauDays         = SessionManager.dauDay

        try {
            HistoricDatabaseManager.runDb { db ->
                db.transaction {
                    val q = db.userStateQueries
                    // Historic group, part 1
                    q.updateIsPayer(         if (snapIsPayer)     1L else 0L)
                    q.updateIsReinstall(     if (snapIsReinstall) 1L else 0L)
                    // ATT status has no guard, so 0 or a negative status is stored as given.
                    q.updateAttStatus(       snapAttStatus.toLong())
                    q.updateNotifsAllowed(   if (snapNotifsAllowed) 1L else 0L)
                    // An empty country code, as in `""`, is skipped and the previously stored code
                    // remains.
                    if (snapCountryCode.isNotEmpty())     q.updateCountryCode(snapCountryCode)
                    // A value of `"-1"` means no attribution arrived. Each Adjust column keeps its
                    // earlier value independently of the other three.
                    if (snapAdjCampaign != ADJUST_NULL_SENTINEL) q.updateAdjustCampaign(snapAdjCampaign)
                    if (snapAdjNetwork  != ADJUST_NULL_SENTINEL) q.updateAdjustNetwork(snapAdjNetwork)
                    if (snapAdjAdGroup  != ADJUST_NULL_SENTINEL) q.updateAdjustAdGroup(snapAdjAdGroup)
                    if (snapAdjCreative != ADJUST_NULL_SENTINEL) q.updateAdjustCreative(snapAdjCreative)
                    // A timestamp of 0 means not yet known and is not written.
                    if (snapInstallTl > 0L)               q.updateInstallTl(snapInstallTl)
                    // Historic group, part 2
                    if (snapLevelNum > 0)                 q.updateLevelNum(snapLevelNum.toLong())
                    if (snapCalendarDay > 0)              q.updateCalendarDay(snapCalendarDay.toLong())
                    // Per-day session counter, not the lifetime session count.
                    q.updateSessionNumOfDay(snapSessionNumOfDay.toLong())
                    q.updateNumDauDays(     snapNumDauDays.toLong())
                    q.updateSessionNumLifetime(snapSessionNum.toLong())
                    // Device group
                    if (snapCurAppVersion.isNotEmpty())    q.updateCurAppVersion(snapCurAppVersion)
                    if (snapFirstAppVersion.isNotEmpty())  q.updateFirstAppVersion(snapFirstAppVersion)
                    if (snapDeviceCategory.isNotEmpty())   q.updateDeviceCategory(snapDeviceCategory)
                    // A RAM size of 0 MB is skipped, so an unread device size never replaces a
                    // stored one.
                    if (snapDeviceRamMb > 0)               q.updateDeviceRam(snapDeviceRamMb.toLong())
                    if (snapDeviceResolution.isNotEmpty()) q.updateDeviceResolution(snapDeviceResolution)
                }
            }
        } catch (e: Throwable) {
            // The error is logged and swallowed with no retry, so callers cannot tell that the row
            // was left unchanged.
            platformLog("MireVikSDK: Kmp: UserStateManager: syncAllUserState: exception: $e")
        }
    }

    // ---- Historic group ----

    internal fun updateIsPayer(value: Boolean)  = HistoricDatabaseManager.runDbAsync { db ->
        db.userStateQueries.updateIsPayer(if (value) 1L else 0L)
    }

    /**
     * Booleans are stored as 1L or 0L, the same encoding `syncAllUserState` uses.
     */
    internal fun updateIsReinstall(value: Boolean) = HistoricDatabaseManager.runDbAsync { db ->
        db.userStateQueries.updateIsReinstall(if (value) 1L else 0L)
    }

    /**
     * Only non-empty codes are written. For example, `"US"` is stored, while `""` returns before
     * any database call.
     */
    internal fun updateCountryCode(value: String) {
        if (value.isEmpty()) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateCountryCode(value) }
    }

    /**
     * As an expression body, this returns whatever `runDbAsync` returns. Any status value,
     * including 0, is passed through.
     */
    internal fun updateAttStatus(value: Int)    = HistoricDatabaseManager.runDbAsync { db ->
        db.userStateQueries.updateAttStatus(value.toLong())
    }

    internal fun updateNotifsAllowed(value: Boolean) = HistoricDatabaseManager.runDbAsync { db ->
        db.userStateQueries.updateNotifsAllowed(if (value) 1L else 0L)
    }

    /**
     * The Adjust updaters share one rule: the sentinel `"-1"` returns early, and any other string,
     * including `""`, is written.
     */
    internal fun updateAdjustCampaign(value: String) {
        if (value == ADJUST_NULL_SENTINEL) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateAdjustCampaign(value) }
    }

    internal fun updateAdjustNetwork(value: String) {
        if (value == ADJUST_NULL_SENTINEL) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateAdjustNetwork(value) }
    }

    internal fun updateAdjustAdGroup(value: String) {
        if (value == ADJUST_NULL_SENTINEL) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateAdjustAdGroup(value) }
    }

    internal fun updateAdjustCreative(value: String) {
        if (value == ADJUST_NULL_SENTINEL) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateAdjustCreative(value) }
    }

    /**
     * Zero or negative timestamps are dropped, so an install time that has not been set cannot
     * clear a real one.
     */
    internal fun updateInstallTl(value: Long) {
        if (value <= 0L) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateInstallTl(value) }
    }

    // ---- Historic group (level / calendar) ----

    internal fun updateLevelNum(value: Int) {
        // Level and calendar day ignore values of 0 or below. For example, `updateLevelNum(0)`
        // does nothing, and `updateLevelNum(12)` stores 12L.
        if (value <= 0) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateLevelNum(value.toLong()) }
    }

    internal fun updateCalendarDay(value: Int) {
        if (value <= 0) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateCalendarDay(value.toLong()) }
    }

    // ---- Session group ----

    internal fun updateSessionNumLifetime(value: Int) {
        // This updater skips values of 0 or below, unlike the unguarded lifetime write in
        // `syncAllUserState`.
        if (value <= 0) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateSessionNumLifetime(value.toLong()) }
    }

    /**
     * There is no guard here, so passing 0 stores 0 for the per-day session counter.
     */
    internal fun updateSessionNumOfDay(value: Int) = HistoricDatabaseManager.runDbAsync { db ->
        db.userStateQueries.updateSessionNumOfDay(value.toLong())
    }

    // ---- Device group ----

    internal fun updateCurAppVersion(value: String) {
        // The device-group string fields each skip empty input and otherwise overwrite their
        // column.
        if (value.isEmpty()) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateCurAppVersion(value) }
    }

    internal fun updateFirstAppVersion(value: String) {
        if (value.isEmpty()) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateFirstAppVersion(value) }
    }

    internal fun updateDeviceCategory(value: String) {
        if (value.isEmpty()) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateDeviceCategory(value) }
    }

    /**
     * A RAM value of 0 or below returns early, matching the check in `syncAllUserState`.
     */
    internal fun updateDeviceRam(value: Int) {
        if (value <= 0) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateDeviceRam(value.toLong()) }
    }

    internal fun updateDeviceResolution(value: String) {
        if (value.isEmpty()) {
            return
        }
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateDeviceResolution(value) }
    }

    /**
     * The DAU day count is written unguarded, so 0 is stored. This block body returns `Unit`,
     * unlike the expression-bodied updaters.
     */
    internal fun updateNumDauDays(value: Int) {
        HistoricDatabaseManager.runDbAsync { db -> db.userStateQueries.updateNumDauDays(value.toLong()) }
    }
}
