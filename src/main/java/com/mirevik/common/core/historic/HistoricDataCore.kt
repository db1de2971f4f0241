/*
 * Brings up the historic database layer and records game metrics into it. initialise works in a
 * fixed order: it opens the database, seeds the user_state and ads_state rows, and loads session
 * state. It then runs either day-change housekeeping or cold-open handling, waits for User to
 * load, syncs user state and marks the cold open handled. Whatever happens, it ends by setting
 * loadDone and completing loadDoneDeferred, with initFailed recording a thrown error.
 * trackGameMetric parses a delimited batch synchronously, snapshots the current session values,
 * and hands one transactional insert to HistoricDatabaseManager.runDbAsync.
 */
package com.mirevik.common.core.historic

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.SessionManager
import com.mirevik.common.supplemental.user.User
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred

/**
 * Historic Data Core
 *
 * Scope:
 *  - [trackGameMetric] — batched INSERT into `game_metrics`.
 *
 * Responsibilities on [initialise]:
 *  1. Open the database via [HistoricDatabaseManager.initialise].
 *  2. Seed the user_state and ads_state rows.
 *  3. On a day change, execute the day-change housekeeping; otherwise run the cold-open session logic.
 *  4. Once [User] is loaded, sync all user state to the DB.
 */
object HistoricDataCore {

    /**
     * Split uses a limit of this plus one, so a chunk with too many fields yields 17 pieces
     * instead of folding the extras into d10. For example, 18 parts give 17 pieces and 15 parts
     * give 15, and both fail the size check.
     */
    private const val GAME_METRIC_FIELD_COUNT = 16

    private data class ParsedGameMetric(
        val metric: String,
        val s1: String?, val s2: String?, val s3: String?,
        val s4: String?, val s5: String?,
        val d1: Double?, val d2: Double?, val d3: Double?, val d4: Double?, val d5: Double?,
        val d6: Double?, val d7: Double?, val d8: Double?, val d9: Double?, val d10: Double?
    )

    /**
     * Becomes true when initialise finishes, on failure as well as success, so readers must also
     * check initFailed to know whether the database is usable.
     */
    internal val loadDone: AtomicBoolean = atomic(false)
    /**
     * Completed in the finally block, so anything awaiting it resumes after either outcome.
     */
    internal val loadDoneDeferred: CompletableDeferred<Unit> = CompletableDeferred()
    internal val initFailed: AtomicBoolean = atomic(false)

    internal suspend fun initialise() {
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataCore.initialise: entry")
        try {
            HistoricDatabaseManager.initialise()
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataCore.initialise: DB opened dbReady=${HistoricDatabaseManager.dbReady.value}")

            UserStateManager.createTable()
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataCore.initialise: user_state row seeded")

            AdsStateManager.createTable()
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataCore.initialise: ads_state row seeded")

            // Session state is loaded before isDayChange is asked; the log then compares the
            // cached midnightTl with the platform's current midnight.
            SessionManager.initialise()
            val dayChange = SessionManager.isDayChange()
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataCore.initialise: isDayChange=$dayChange cachedMidnightTl=${SessionManager.midnightTl} newMidnight=${CoroutineManager.platform.midnightTimestamp}")

            if (dayChange) {
                performDayChangeHousekeeping()
            } else {
                SessionManager.handleColdOpenSession()
            }

            // Suspends until User finishes loading; if that never completes, the finally block is
            // not reached and loadDone stays false.
            User.loadedDeferred.await()
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataCore.initialise: User.loadedDeferred awaited")

            UserStateManager.syncAllUserState()
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataCore.initialise: syncAllUserState committed")

            // Reached only when every earlier step succeeded; an exception before this point
            // leaves the cold open unmarked.
            SessionManager.markColdOpenHandled()
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDataCore.initialise: markColdOpenHandled done")
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: HistoricDataCore: initialise: exception: $e")
            initFailed.value = true
        } finally {
            loadDone.value = true
            // The guard makes a repeated completion attempt a no-op.
            if (!loadDoneDeferred.isCompleted) loadDoneDeferred.complete(Unit)
            if (Util.shouldLog()) platformLog(
                "MireVikSDK: Kmp: [HIST-INIT] HistoricDataCore.initialise: EXIT loadDone=${loadDone.value} initFailed=${initFailed.value} dbReady=${HistoricDatabaseManager.dbReady.value}",
            )
        }
    }

    /**
     * Day-change housekeeping.
     * Executes the day-change transaction, then re-initialises the session state.
     */
    private suspend fun performDayChangeHousekeeping() {
        // Both timestamps are taken before the transaction so the rows it writes share one clock
        // reading.
        val now = CoroutineManager.platform.curTimestamp
        val midnightTs = CoroutineManager.platform.midnightTimestamp
        // The DAU day advances by exactly one per housekeeping run, e.g. 4 becomes 5, however many
        // calendar days have passed.
        val newDauDay = SessionManager.dauDay + 1

        SessionManager.applyDayChangeTransaction(
            now,
            midnightTs,
            newDauDay,
        )

        // Reload the session state after the day-change transaction.
        SessionManager.initialise()

        if (Util.shouldLog()) platformLog(
            "MireVikSDK: Kmp: HistoricDataCore: performDayChangeHousekeeping: dau_day=$newDauDay session_num=1 midnight_tl=$midnightTs",
        )
    }

    // ─── TrackGameMetric ────────────────────────────────────────────

    /**
     * Record one or more game metrics in a single SQL transaction.
     * Each chunk holds 16 fields: `metric + 5 S + 10 D`.
     */
    internal fun trackGameMetric(data: String) {
        if (Util.shouldLog())
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricDataCore.trackGameMetric: entry dbReady=${HistoricDatabaseManager.dbReady.value} len=${data.length}")
        val parsed = runCatching { parseMetricBatch(data) }.getOrElse { t ->
            platformLog("MireVikSDK: Kmp: HistoricDataCore: trackGameMetric: parse failed (len=${data.length} error=${t::class.simpleName})")
            return
        }
        // An empty string, or one holding only separators such as ";;", parses to an empty list
        // and writes nothing.
        if (parsed.isEmpty()) {
            if (Util.shouldLog())
                platformLog("MireVikSDK: Kmp: [HIST-W] HistoricDataCore.trackGameMetric: empty batch after parse; no-op")
            return
        }

        if (Util.shouldLog())
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricDataCore.trackGameMetric: parsed ${parsed.size} metrics")

        // Session values are read at call time, before the async write, so the rows carry the
        // session that was current when the metric was tracked.
        val dauDay = SessionManager.dauDay.toLong()
        val sessionNum = SessionManager.sessionNum
        val midnightTl = SessionManager.midnightTl
        // One timestamp is shared by every row in the batch.
        val now = CoroutineManager.platform.curTimestamp

        // Returns before the insert runs; the caller gets no result or error from the write.
        HistoricDatabaseManager.runDbAsync { db ->
            if (Util.shouldLog()) platformLog(
                "MireVikSDK: Kmp: [HIST-W] HistoricDataCore.trackGameMetric: INSERT batch=${parsed.size} dauDay=$dauDay sessionNum=$sessionNum",
            )
            // All rows of the batch commit or roll back together.
            db.transaction {
                for (metric in parsed) {
                    db.gameMetricsQueries.insert(
                        metric.metric,
                        midnightTl,
                        now,
                        metric.s1,
                        metric.s2,
                        metric.s3,
                        metric.s4,
                        metric.s5,
                        metric.d1,
                        metric.d2,
                        metric.d3,
                        metric.d4,
                        metric.d5,
                        metric.d6,
                        metric.d7,
                        metric.d8,
                        metric.d9,
                        metric.d10,
                        dauDay,
                        sessionNum.toLong(),
                    )
                }
            }
        }
    }

    /**
     * Parse a full outbound `trackGameMetric` batch into typed rows.
     *
     * Each metric chunk has 16 fields:
     * `[metric, s1, s2, s3, s4, s5, d1, d2, d3, d4, d5, d6, d7, d8, d9, d10]`.
     */
    private fun parseMetricBatch(data: String): List<ParsedGameMetric> {
        if (data.isEmpty()) return emptyList()

        // Chunks are separated by ';' and empty chunks are skipped. "a^…;b^…;" yields two rows,
        // because the trailing empty piece is filtered out.
        return data
            .split(';')
            .asSequence()
            .filter { it.isNotEmpty() }
            .map { chunk -> parseSingleMetric(chunk) }
            .toList()
    }

    /** Types the S and D columns:
     * - empty S1–S5 and D1–D10 fields become null
     * - D1–D10 are parsed as numbers; a non-numeric or non-finite token is rejected.
     */
    private fun parseSingleMetric(chunk: String): ParsedGameMetric {
        // Fields are separated by '^' and empty fields are kept, so "m^^^^^^^^^^^^^^^" gives 16
        // pieces: the name followed by 15 empty strings.
        val fields = chunk.split('^', limit = GAME_METRIC_FIELD_COUNT + 1)
        require(fields.size == GAME_METRIC_FIELD_COUNT) {
            "trackGameMetric chunk has ${fields.size} fields (expected $GAME_METRIC_FIELD_COUNT)"
        }

        val metric = fields[0]
        // Only the metric name is mandatory; every S and D field may be empty.
        require(metric.isNotEmpty()) { "trackGameMetric: empty metric name" }

        return ParsedGameMetric(
            metric = metric,
            s1 = fields[1].takeIf { it.isNotEmpty() },
            s2 = fields[2].takeIf { it.isNotEmpty() },
            s3 = fields[3].takeIf { it.isNotEmpty() },
            s4 = fields[4].takeIf { it.isNotEmpty() },
            s5 = fields[5].takeIf { it.isNotEmpty() },
            d1 = toDoubleOrNullEmpty(fields[6]),
            d2 = toDoubleOrNullEmpty(fields[7]),
            d3 = toDoubleOrNullEmpty(fields[8]),
            d4 = toDoubleOrNullEmpty(fields[9]),
            d5 = toDoubleOrNullEmpty(fields[10]),
            d6 = toDoubleOrNullEmpty(fields[11]),
            d7 = toDoubleOrNullEmpty(fields[12]),
            d8 = toDoubleOrNullEmpty(fields[13]),
            d9 = toDoubleOrNullEmpty(fields[14]),
            d10 = toDoubleOrNullEmpty(fields[15]),
        )
    }

    private fun toDoubleOrNullEmpty(token: String): Double? {
        if (token.isEmpty()) return null
        val parsed = token.trim().toDouble()
        require(parsed.isFinite()) { "toDoubleOrNullEmpty: non-finite token rejected" }
        return parsed
    }

}
