/*
 * Reads and raises two counters kept in the single ads_state row whose id is 1. initRow has to run
 * first, because the UPDATE statements change nothing while that row is absent. Every write then
 * notifies listeners on the ads_state table, so queries built from the two selects run again.
 */
package com.mirevik.common.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class AdsStateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectItAdPlacementCount(): Query<Long> = Query(169988908, arrayOf("ads_state"),
      driver, "AdsState.sq", "selectItAdPlacementCount",
      "SELECT num_it_ad_placements FROM ads_state WHERE id = 1") { cursor ->
    cursor.getLong(0)!!
  }

  public fun selectRvAdPlacementCount(): Query<Long> = Query(-1802075579, arrayOf("ads_state"),
      driver, "AdsState.sq", "selectRvAdPlacementCount",
      "SELECT num_rv_ad_placements FROM ads_state WHERE id = 1") { cursor ->
    cursor.getLong(0)!!
  }

  public fun initRow() {
    // OR IGNORE makes repeated calls harmless, since an existing row with id 1 is left unchanged.
    driver.execute(1100408338, """INSERT OR IGNORE INTO ads_state (id) VALUES (1)""", 0)
    notifyQueries(1100408338) { emit ->
      emit("ads_state")
    }
  }

  public fun incrementItAdPlacements() {
    driver.execute(932239411,
        "UPDATE ads_state SET num_it_ad_placements = num_it_ad_placements + 1 WHERE id = 1", 0)
    notifyQueries(932239411) { emit ->
      emit("ads_state")
    }
  }

  public fun incrementRvAdPlacements() {
    driver.execute(90373068,
        "UPDATE ads_state SET num_rv_ad_placements = num_rv_ad_placements + 1 WHERE id = 1", 0)
    notifyQueries(90373068) { emit ->
      emit("ads_state")
    }
  }
}
