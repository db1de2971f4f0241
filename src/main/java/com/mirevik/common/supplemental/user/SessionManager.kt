package com.mirevik.common.supplemental.user

import com.mirevik.common.core.historic.HistoricDatabaseManager
import com.mirevik.common.core.historic.UserStateManager
import com.mirevik.common.core.segment.EvalTrigger
import com.mirevik.common.core.segment.SegmentManager
import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the session lifecycle: `dau_day`, `midnight_tl`, `session_num`, the lifetime session
 * counter, time-in-app accumulation and the day-change partition wipe.
 *
 * **Mutex.** [sessionMutex] guards the resume sequence so concurrent resume handling can't
 * double-bump `session_num`.
 *
 * **Inputs from lifecycle.** [initialise] pre-populates the in-memory mirrors from PrefManager;
 * [handleColdOpenSession], [handleResume] and [onPause] react to lifecycle events.
 */
object SessionManager {

    /** True once the first resume has been handled. */
    @Volatile
    private var firstResumeComplete = false

    /** Wall timestamp of the last resume (or of [initialise]). Used by [onPause] to compute
     *  the time spent in the foreground. */
    @Volatile
    private var last_resume_time: Long = 0L

    /** Wall timestamp of the last `onPause`. Drives the 30-min new-session rule on resume. */
    @Volatile
    private var last_pause_time: Long = 0L

    /** Days-since-installation counter. Restored from PrefManager on init; bumped on day-change. */
    @Volatile
    private var dau_day: Int = 0

    /** Local-tz midnight boundary of the current day partition. Compared against the fresh
     *  midnight on resume to detect a day change. */
    @Volatile
    private var midnight_tl: Long = 0L

    /** Session counter within the current `dau_day`. Resets to 1 on day-change. */
    @Volatile
    private var session_num: Int = 0

    /** Session counter across the whole install lifetime; survives day-change. */
    @Volatile
    internal var sessionNumLifetime: Int = 0
        private set

    private val sessionMutex = Mutex()

    internal val dauDay: Int get() = dau_day
    internal val midnightTl: Long get() = midnight_tl
    internal val sessionNum: Int get() = session_num
    internal val lastPauseTime: Long get() = last_pause_time

    /**
     * Pre-populate in-memory mirrors from PrefManager and set `last_resume_time` to the current
     * wall timestamp.
     */
    internal suspend fun initialise() {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-INIT] SessionManager.initialise: entry")
        }
        val savedDauDay = PrefManager.cgsdk_session_dau_day
        val now = CoroutineManager.platform.curTimestamp
        // First launch: no stored dau_day yet. `session_num` stays 0 because
        // [handleColdOpenSession] opens the first session.
        if (savedDauDay == 0) {
            // Starts at 1, not 0, so the first partition's retention floors are relative to day 1.
            dau_day = 1
            midnight_tl = CoroutineManager.platform.midnightTimestamp
            last_pause_time = 0L
            PrefManager.cgsdk_session_dau_day = dau_day
            PrefManager.cgsdk_session_midnight_tl = midnight_tl
            if (Util.shouldLog()) {
                platformLog(
                    "MireVikSDK: Kmp: SessionManager: initialise: first-launch dau_day=1 " +
                        "session_num=0 sessionNumLifetime=0 (handleColdOpenSession will bump both " +
                        "to 1) midnight_tl=$midnight_tl"
                )
            }
        } else {
            // Normal restore — hydrate all session fields from PrefManager.
            dau_day = savedDauDay
            midnight_tl = PrefManager.cgsdk_session_midnight_tl
            session_num = PrefManager.cgsdk_session_num
            last_pause_time = PrefManager.cgsdk_session_last_pause_time
            sessionNumLifetime = PrefManager.cgsdk_session_num_lifetime
            if (Util.shouldLog()) {
                platformLog(
                    "MireVikSDK: Kmp: SessionManager: initialise: hydrated dau_day=$dau_day " +
                        "session_num=$session_num sessionNumLifetime=$sessionNumLifetime " +
                        "midnight_tl=$midnight_tl last_pause_time=$last_pause_time"
                )
            }
        }
        // Set on both paths, so the first onPause measures foreground time from initialise.
        last_resume_time = now
    }

    /**
     * Bump [sessionNumLifetime] by 1 and persist.
     */
    private fun bumpSessionNumLifetime() {
        // Persisted on every bump, so a restart restores the latest lifetime count.
        sessionNumLifetime++
        PrefManager.cgsdk_session_num_lifetime = sessionNumLifetime
    }

    /**
     * Pure read — returns true when midnight has rolled over since [midnight_tl]. Does not
     * mutate state.
     */
    internal fun isDayChange(): Boolean =
        CoroutineManager.platform.midnightTimestamp > midnight_tl

    /**
     * Day-change transaction. In a single `db.transaction { … }` block:
     *   - deletes ad request / ad view rows older than `newDauDay - 31` (banner rows older
     *     than `newDauDay - 8`),
     *   - deletes session and game-metrics rows older than `newDauDay - 31`,
     *   - inserts the first session row of the new partition (`session_num = 1`).
     *
     * Afterwards persists the new partition fields to prefs and bumps the lifetime session
     * counter. The in-memory `session_num` / `dau_day` / `midnight_tl` are left to the caller.
     */
    internal suspend fun applyDayChangeTransaction(
        now: Long,
        newMidnight: Long,
        newDauDay: Int,
    ) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] SessionManager.applyDayChangeTransaction: entry " +
                    "now=$now newMidnight=$newMidnight newDauDay=$newDauDay")
        }
        // Example: newDauDay = 40 passes floor 9 to the session, ad and metrics deletes and floor
        // 32 to the banner deletes. A newDauDay below 31 gives a negative floor.
        val sessionRetentionFloor = newDauDay - 31
        val segmentResultsFloor = newDauDay - 8
        HistoricDatabaseManager.runDb { db ->
            db.transaction {
                db.adRequestQueries.deleteOlderThan(sessionRetentionFloor.toLong())
                db.adRequestQueries.deleteOlderThanBanner(segmentResultsFloor.toLong())
                db.adViewQueries.deleteOlderThan(sessionRetentionFloor.toLong())
                db.adViewQueries.deleteOlderThanBanner(segmentResultsFloor.toLong())
                db.sessionQueries.deleteOlderThan(sessionRetentionFloor.toLong())
                db.gameMetricsQueries.deleteOlderThan(sessionRetentionFloor.toLong())
                // The first row of the new partition is inserted in the same transaction as the
                // purge, so either both apply or neither does.
                db.sessionQueries.insert(newDauDay.toLong(), 1L, newMidnight, now)
            }
        }
        // Persist the new partition fields.
        PrefManager.cgsdk_session_num = 1
        PrefManager.cgsdk_session_dau_day = newDauDay
        PrefManager.cgsdk_session_midnight_tl = newMidnight
        bumpSessionNumLifetime()
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] SessionManager.applyDayChangeTransaction: committed dau_day=$newDauDay " +
                    "session_num=1 sessionNumLifetime=$sessionNumLifetime midnight_tl=$newMidnight")
        }
    }

    /**
     * On a cold open, keep the current session if within 30 minutes of the last pause —
     * otherwise bump `session_num`, register a fresh session row, persist, and bump the lifetime
     * counter. A failing session INSERT is logged and does not stop the rest of the update.
     */
    internal suspend fun handleColdOpenSession() {
        val now = CoroutineManager.platform.curTimestamp
        val gap = now - last_pause_time
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-INIT] SessionManager.handleColdOpenSession: entry " +
                    "now=$now last_pause_time=$last_pause_time gap=${gap}s")
        }
        // Timestamps are in seconds (the gap is logged with an "s" suffix), so 30 * 60 = 1800 s. A
        // last_pause_time of 0 means no pause has been recorded, which always opens a new session.
        // Example: paused at 10_000, now 11_500, gap 1500, so the session continues.
        if (last_pause_time != 0L && gap < Constants.SESSION_INACTIVITY_THRESHOLD_SECONDS) {
            return
        }
        // The in-memory counter is bumped before the INSERT, so a failed insert still advances
        // session_num and the prefs, and the next session row uses the next number.
        session_num++

        runCatching {
            HistoricDatabaseManager.runDb { db ->
                db.sessionQueries.insert(dau_day.toLong(), session_num.toLong(), midnight_tl, now)
            }
        }.onFailure { e ->
            platformLog("MireVikSDK: Kmp: SessionManager: handleColdOpenSession: session INSERT exception: ${e.message}")
        }

        PrefManager.cgsdk_session_num = session_num
        bumpSessionNumLifetime()

        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: SessionManager: handleColdOpenSession: new session_num=$session_num " +
                    "sessionNumLifetime=$sessionNumLifetime gap=${gap}s")
        }
    }

    /**
     * Mark the cold-open as handled: under [sessionMutex], set [firstResumeComplete] and stamp
     * `last_pause_time` with the current timestamp.
     */
    internal suspend fun markColdOpenHandled() {
        // Stamping last_pause_time with "now" makes a resume within 30 minutes of the cold open
        // continue the same session instead of opening a second one.
        sessionMutex.withLock {
            firstResumeComplete = true
            last_pause_time = CoroutineManager.platform.curTimestamp
        }
    }

    /**
     * On foreground resume (all under [sessionMutex]):
     *   - first resume: only marks the first resume as complete;
     *   - day change: runs [applyDayChangeTransaction], bumps `dau_day`, resets `session_num`
     *     to 1, updates user info and runs the day-change segment eval;
     *   - same day, more than 30 min since the last pause: starts a new session and runs the
     *     new-session segment eval;
     *   - otherwise only refreshes `last_resume_time`.
     */
    internal suspend fun handleResume() {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-INIT] SessionManager.handleResume: entry")
        }
        // Check-and-flip the first-resume flag under the mutex so concurrent callers can't
        // both treat the same resume as a new session.
        sessionMutex.withLock {
            // The flag is read and set in one locked step, so exactly one caller sees false. That
            // call only marks the flag and returns without touching session state.
            val wasFirstResume = firstResumeComplete
            firstResumeComplete = true
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [HIST-INIT] SessionManager.handleResume: under mutex isFirstResume=${!wasFirstResume}")
            }
            if (!wasFirstResume) {
                return
            }

            val now = CoroutineManager.platform.curTimestamp
            val newMidnight = CoroutineManager.platform.midnightTimestamp
            // Strictly greater: an equal midnight means the same day. A day change always opens
            // session 1, whatever the gap since the last pause.
            val directDayChange = newMidnight > midnight_tl
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [HIST-INIT] SessionManager.handleResume: branch dayChanged=$directDayChange " +
                        "cachedMidnightTl=$midnight_tl newMidnight=$newMidnight")
            }
            if (directDayChange) {
                // dau_day grows by exactly one per detected change, however many midnights have
                // passed since midnight_tl.
                val newDauDay = dau_day + 1
                runCatching {
                    applyDayChangeTransaction(now, newMidnight, newDauDay)
                }.onFailure { e ->
                    platformLog("MireVikSDK: Kmp: SessionManager: handleResume: day-change " +
                            "applyDayChangeTransaction exception: ${e.message}")
                }

                // These fields advance even if the transaction threw. The next resume then
                // compares against newMidnight and does not retry the day change.
                session_num = 1
                dau_day = newDauDay
                midnight_tl = newMidnight

                // Runs after the fields are reassigned, so listeners see session 1 and the new
                // dau_day. sessionNumLifetime was already bumped inside applyDayChangeTransaction
                // unless it threw before reaching that point.
                UserStateManager.updateSessionNumOfDay(session_num)
                UserStateManager.updateNumDauDays(dau_day)
                UserStateManager.updateSessionNumLifetime(sessionNumLifetime)
                last_resume_time = now

                User.updateSessionInfo(true)

                SegmentManager.runSegmentEval(EvalTrigger.DayChange)
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: SessionManager: handleResume: day-change dau_day=$dau_day " +
                            "session_num=$session_num midnight_tl=$midnight_tl")
                }
            } else {
                val gap = now - last_pause_time
                if (last_pause_time != 0L && gap < Constants.SESSION_INACTIVITY_THRESHOLD_SECONDS) {
                    // Same-day resume under 30 min: the current session continues.
                    last_resume_time = now
                } else {
                    session_num++
                    runCatching {
                        HistoricDatabaseManager.runDb { db ->
                            db.sessionQueries.insert(dau_day.toLong(), session_num.toLong(), midnight_tl, now)
                        }
                    }.onFailure { e ->
                        platformLog("MireVikSDK: Kmp: SessionManager: handleResume: same-day session INSERT exception: ${e.message}")
                    }
                    PrefManager.cgsdk_session_num = session_num
                    bumpSessionNumLifetime()

                    UserStateManager.updateSessionNumOfDay(session_num)
                    UserStateManager.updateSessionNumLifetime(sessionNumLifetime)
                    SegmentManager.runSegmentEval(EvalTrigger.NewSession)
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: SessionManager: handleResume: new same-day session_num=$session_num gap=${gap}s")
                    }
                    last_resume_time = now
                }
            }
        }
    }

    /**
     * On pause: compute the time since the last resume, persist `last_pause_time`, add the
     * delta to the current session row asynchronously, and request a passive WAL checkpoint.
     */
    internal fun onPause() {
        val curTimestamp = CoroutineManager.platform.curTimestamp
        // Clamped so a wall clock that moved backwards adds 0 instead of a negative time.
        val delta = (curTimestamp - last_resume_time).coerceAtLeast(0L)
        last_pause_time = curTimestamp
        PrefManager.cgsdk_session_last_pause_time = curTimestamp
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] SessionManager.onPause: delta=${delta}s last_pause_time=$curTimestamp " +
                    "dbReady=${HistoricDatabaseManager.dbReady.value} dau_day=$dau_day session_num=$session_num")
        }
        // Snapshot the partition keys so the async write targets the session that was paused.
        val snapshotDauDay = dau_day
        val snapshotSessionNum = session_num
        val snapshotMidnightTl = midnight_tl
        HistoricDatabaseManager.runDbAsync { db ->
            db.sessionQueries.incrementSessionTime(
                delta, snapshotDauDay.toLong(), snapshotSessionNum.toLong(), snapshotMidnightTl,
            )
        }
        HistoricDatabaseManager.runCheckpointAsync("PASSIVE")
    }
}
