package com.mirevik.common.core.historic

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog

/**
 * SQLite-backed ads state, stored in a single `ads_state` row (id = 1) through SQLDelight.
 */
internal object AdsStateManager {

    /**
     * Seed the id=1 ads-state row (INSERT OR IGNORE). Failures are logged and rethrown.
     */
    internal suspend fun createTable() {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-INIT] AdsStateManager.createTable: entry")
        }
        suspend fun run() {
            HistoricDatabaseManager.runDb { db -> db.adsStateQueries.initRow() }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [HIST-INIT] AdsStateManager.createTable: INSERT OR IGNORE id=1 done")
            }
        }
        // Any failure is logged even when shouldLog() is off, then rethrown so the caller's
        // initialisation fails as well.
        try {
            run()
        } catch (t: Throwable) {
            platformLog("MireVikSDK: Kmp: AdsStateManager: createTable: exception: $t")
            throw t
        }
    }
}
