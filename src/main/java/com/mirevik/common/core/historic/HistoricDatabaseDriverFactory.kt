package com.mirevik.common.core.historic

import androidx.sqlite.db.SupportSQLiteDatabase
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.mirevik.common.db.CgSdkDB
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.UtilAndroid
import com.mirevik.common.supplemental.platformLog

/**
 * Android SQLDelight [SqlDriver] factory for the Historic DB.
 *
 * `PRAGMA auto_vacuum=INCREMENTAL` is issued via an [AndroidSqliteDriver.Callback]
 * override of `onConfigure`.
 */
public class HistoricDatabaseDriverFactory {

    public fun createDriver(): SqlDriver {
        // Throws instead of falling back: no driver can open without the application Context, so
        // the message states the required setup order.
        val ctx = UtilAndroid.applicationContext
            ?: throw IllegalStateException(
                "HistoricDatabaseDriverFactory: applicationContext is null. " +
                "UtilAndroid.setActivity() must run before HistoricDataCore.initialise().",
            )

        // onConfigure(...) runs before the schema is created.
        // auto_vacuum=INCREMENTAL must be set here BEFORE schema create, or the DB
        // inherits auto_vacuum=NONE.
        val driver = AndroidSqliteDriver(
            schema = CgSdkDB.Schema,
            context = ctx,
            name = "historic.db",
            callback = object : AndroidSqliteDriver.Callback(CgSdkDB.Schema) {
                override fun onConfigure(db: SupportSQLiteDatabase) {
                    super.onConfigure(db)
                    db.execSQL("PRAGMA auto_vacuum=INCREMENTAL")
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: [HIST-INIT] AndroidDriverFactory.onConfigure: PRAGMA auto_vacuum=INCREMENTAL issued (pre-schema-create window)")
                    }
                }
            },
        )

        return driver
    }
}
