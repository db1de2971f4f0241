package com.mirevik.common.core.historic

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

import com.mirevik.common.core.historic.migrations.MigrationRegistry
import com.mirevik.common.core.historic.migrations.SchemaMigrationRunner
import com.mirevik.common.db.CgSdkDB
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HistoricDatabaseManager {
    /**
     * Assigned only by initialise, so reading it earlier throws the lateinit
     * uninitialised-property exception.
     */
    internal lateinit var db: CgSdkDB
        private set
    /**
     * Volatile so that threads other than the DB dispatcher see the driver once initialise stores
     * it.
     */
    @Volatile private var driverRef: SqlDriver? = null
    /**
     * This is the gate that every run method checks. It becomes true only after the migrations
     * have returned without throwing.
     */
    internal val dbReady = atomic(false)
    /**
     * With a parallelism of one, at most one block uses the driver at a time, so statements from
     * different callers never overlap.
     */
    private val dbDispatcher = CoroutineManager.platform.dispatcherDefault.limitedParallelism(1)

    // Dispatches accepted onto the DB dispatcher that have not finished yet.
    private val pendingDispatchCount = atomic(0)

    /**
     * Throws IllegalStateException if read before initialise has stored the driver.
     */
    internal val driver: SqlDriver get() = driverRef ?: error("HistoricDatabaseManager.getDriver before initialise")

    internal suspend fun initialise() {
        withContext(dbDispatcher) {
            try {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDatabaseManager.initialise: entry")
                }
                val drv = HistoricDatabaseDriverFactory().createDriver()
                drv.executeQuery(
                    identifier = null, sql = "PRAGMA journal_mode=WAL;",
                    mapper = { c -> c.next(); QueryResult.Unit }, parameters = 0, binders = null,
                )
                drv.execute(identifier = null, sql = "PRAGMA synchronous=NORMAL;", parameters = 0, binders = null)
                drv.executeQuery(
                    identifier = null, sql = "PRAGMA wal_autocheckpoint=100;",
                    mapper = { c -> c.next(); QueryResult.Unit }, parameters = 0, binders = null,
                )
                // The limit is in bytes: 524288 is 512 KiB kept for the WAL file after a
                // checkpoint.
                drv.executeQuery(
                    identifier = null, sql = "PRAGMA journal_size_limit=524288;",
                    mapper = { c -> c.next(); QueryResult.Unit }, parameters = 0, binders = null,
                )
                // The value is in milliseconds, so a locked database is retried for up to 2.5
                // seconds before failing.
                drv.executeQuery(
                    identifier = null, sql = "PRAGMA busy_timeout=2500;",
                    mapper = { c -> c.next(); QueryResult.Unit }, parameters = 0, binders = null,
                )
                if (Util.shouldLog()) {
                    platformLog(
                        "MireVikSDK: Kmp: [HIST-INIT] HistoricDatabaseManager.initialise: PRAGMAs applied " +
                            "synchronous=NORMAL wal_autocheckpoint=100 " +
                            "journal_size_limit=524288 " +
                            "busy_timeout=2500"
                    )
                }

                // The driver and db are set before migrating, but dbReady stays false if
                // SchemaMigrationRunner throws, so no run method will use a half-migrated schema.
                driverRef = drv
                db = CgSdkDB(drv)
                SchemaMigrationRunner.run(drv, MigrationRegistry.all)
                dbReady.value = true
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDatabaseManager.initialise: dbReady=true")
                }

                // This still runs on dbDispatcher, so any work queued after dbReady flips waits
                // until the checkpoint finishes.
                drv.executeQuery(
                    identifier = null, sql = "PRAGMA wal_checkpoint(TRUNCATE);",
                    mapper = { c -> c.next(); QueryResult.Unit }, parameters = 0, binders = null,
                )
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: [HIST-INIT] HistoricDatabaseManager.initialise: cold-open wal_checkpoint(TRUNCATE) issued")
                }
            } catch (e: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricDatabaseManager: initialise: exception: $e")
                // Rethrown so that the caller of initialise sees the failure. The message is
                // logged whether or not logging is enabled.
                throw e
            }
        }
    }

    /**
     * Returns null when the database is not ready, which is indistinguishable from a block that
     * itself returns null. Exceptions from the block reach the caller after the counter is
     * decremented.
     */
    internal suspend fun <T> runDb(block: suspend (CgSdkDB) -> T): T? {
        if (!dbReady.value) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [HIST-W] HistoricDatabaseManager.runDb: DROPPED dbReady=false")
            }
            return null
        }
        // Incremented before switching context, so the count includes calls still waiting for the
        // dispatcher.
        pendingDispatchCount.incrementAndGet()
        return withContext(dbDispatcher) {
            try {
                block(db)
            } finally {
                pendingDispatchCount.decrementAndGet()
            }
        }
    }

    /**
     * Fire-and-forget. The caller gets no result and no exception, and failures are only logged.
     */
    internal fun runDbAsync(block: suspend (CgSdkDB) -> Unit) {
        if (!dbReady.value) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [HIST-W] HistoricDatabaseManager.runDbAsync: DROPPED dbReady=false")
            }
            return
        }
        pendingDispatchCount.incrementAndGet()
        CoroutineManager.scopeIO.launch(dbDispatcher) {
            try {
                block(db)
            } catch (e: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricDatabaseManager: runDbAsync: exception: $e")
            } finally {
                pendingDispatchCount.decrementAndGet()
            }
        }
    }

    internal fun runCheckpointAsync(mode: String) {
        if (!dbReady.value) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [HIST-W] HistoricDatabaseManager.runCheckpointAsync: DROPPED dbReady=false mode=$mode")
            }
            return
        }
        pendingDispatchCount.incrementAndGet()
        CoroutineManager.scopeIO.launch(dbDispatcher) {
            try {
                // If driverRef is null the call is skipped silently, but the counter is still
                // decremented in finally.
                driverRef?.executeQuery(
                    identifier = null, sql = "PRAGMA wal_checkpoint($mode);",
                    mapper = { c -> c.next(); QueryResult.Unit }, parameters = 0, binders = null,
                )
            } catch (e: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricDatabaseManager: runCheckpointAsync: exception: $e")
            } finally {
                pendingDispatchCount.decrementAndGet()
            }
        }
    }
}
