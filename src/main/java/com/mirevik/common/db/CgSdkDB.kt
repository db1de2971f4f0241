/*
 * Gathers every query group behind one Transacter, so a single transaction can span all of them.
 * The companion exposes the schema and builds instances through the schema and newInstance
 * extensions imported from the common package.
 */
package com.mirevik.common.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.mirevik.common.core.ads.adCaching.AdCachingQueries
import com.mirevik.common.db.common.schema
import com.mirevik.common.db.common.newInstance

public interface CgSdkDB : Transacter {
  public val sessionQueries: SessionQueries

  public val adViewQueries: AdViewQueries

  public val adCachingQueries: AdCachingQueries

  public val adsStateQueries: AdsStateQueries

  public val adRequestQueries: AdRequestQueries

  public val gameMetricsQueries: GameMetricsQueries

  public val userStateQueries: UserStateQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = CgSdkDB::class.schema

    /**
     * Lets callers write CgSdkDB(driver) as if calling a constructor, while the instance comes
     * from newInstance.
     */
    public operator fun invoke(driver: SqlDriver): CgSdkDB =
        CgSdkDB::class.newInstance(driver)
  }
}
