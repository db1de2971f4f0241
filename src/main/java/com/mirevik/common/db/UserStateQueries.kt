/*
 * Keeps a single row of per-user state in user_state, always addressed as id = 1. initRow creates
 * that row if it is absent, each update method overwrites one column of it, and select reads all
 * 21 columns back into a User_state or a type the caller builds. Because every update filters on
 * id = 1, updates made before initRow change nothing. Every write, whether or not it touched a
 * row, notifies listeners on "user_state" so live select queries reload.
 */
package com.mirevik.common.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class UserStateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives values in the same order as the SELECT list, indexes 0 to 20, with text
   * columns read by getString and the rest by getLong; moving a column in the SQL without moving
   * its cursor index would hand the wrong value to the mapper. The WHERE id = 1 clause means the
   * query yields at most one row, or none before initRow. Any NULL column makes its !! throw, so
   * every column of the row needs a value.
   */
  public fun <T : Any> select(mapper: (
    id: Long,
    isPayer: Long,
    isReinstall: Long,
    countryCode: String,
    attStatus: Long,
    notifsAllowed: Long,
    adjustCampaign: String,
    adjustNetwork: String,
    adjustAdGroup: String,
    adjustCreative: String,
    installTl: Long,
    levelNum: Long,
    calendarDay: Long,
    sessionNumLifetime: Long,
    sessionNumOfDay: Long,
    curAppVersion: String,
    firstAppVersion: String,
    deviceCategory: String,
    deviceRam: Long,
    deviceResolution: String,
    numDauDays: Long,
  ) -> T): Query<T> = Query(-1644755097, arrayOf("user_state"), driver, "UserState.sq", "select",
      "SELECT user_state.id, user_state.is_payer, user_state.is_reinstall, user_state.country_code, user_state.att_status, user_state.notifs_allowed, user_state.adjust_campaign, user_state.adjust_network, user_state.adjust_ad_group, user_state.adjust_creative, user_state.install_tl, user_state.level_num, user_state.calendar_day, user_state.session_num_lifetime, user_state.session_num_of_day, user_state.cur_app_version, user_state.first_app_version, user_state.device_category, user_state.device_ram, user_state.device_resolution, user_state.num_dau_days FROM user_state WHERE id = 1")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getLong(20)!!
    )
  }

  /**
   * Maps positionally into User_state, so the lambda's parameter order must match the
   * constructor's.
   */
  public fun select(): Query<User_state> = select { id, isPayer, isReinstall, countryCode,
      attStatus, notifsAllowed, adjustCampaign, adjustNetwork, adjustAdGroup, adjustCreative,
      installTl, levelNum, calendarDay, sessionNumLifetime, sessionNumOfDay, curAppVersion,
      firstAppVersion, deviceCategory, deviceRam, deviceResolution, numDauDays ->
    User_state(
      id,
      isPayer,
      isReinstall,
      countryCode,
      attStatus,
      notifsAllowed,
      adjustCampaign,
      adjustNetwork,
      adjustAdGroup,
      adjustCreative,
      installTl,
      levelNum,
      calendarDay,
      sessionNumLifetime,
      sessionNumOfDay,
      curAppVersion,
      firstAppVersion,
      deviceCategory,
      deviceRam,
      deviceResolution,
      numDauDays
    )
  }

  /**
   * INSERT OR IGNORE makes repeat calls harmless: an existing row with id 1 is kept as it is
   * rather than failing or being reset. Only id is supplied, so the other columns take whatever
   * the table definition gives them. No parameters are bound, hence the count of 0 and no binder
   * block.
   */
  public fun initRow() {
    driver.execute(522419615, """INSERT OR IGNORE INTO user_state (id) VALUES (1)""", 0)
    notifyQueries(522419615) { emit ->
      emit("user_state")
    }
  }

  /**
   * The flag is stored as a Long, written exactly as given, with no check of its range.
   */
  public fun updateIsPayer(is_payer: Long) {
    driver.execute(1546398327, """UPDATE user_state SET is_payer = ? WHERE id = 1""", 1) {
          bindLong(0, is_payer)
        }
    notifyQueries(1546398327) { emit ->
      emit("user_state")
    }
  }

  public fun updateIsReinstall(is_reinstall: Long) {
    driver.execute(1172168234, """UPDATE user_state SET is_reinstall = ? WHERE id = 1""", 1) {
          bindLong(0, is_reinstall)
        }
    notifyQueries(1172168234) { emit ->
      emit("user_state")
    }
  }

  /**
   * String columns are bound with bindString at index 0, the only placeholder in the statement.
   */
  public fun updateCountryCode(country_code: String) {
    driver.execute(815272655, """UPDATE user_state SET country_code = ? WHERE id = 1""", 1) {
          bindString(0, country_code)
        }
    notifyQueries(815272655) { emit ->
      emit("user_state")
    }
  }

  public fun updateAttStatus(att_status: Long) {
    driver.execute(532506911, """UPDATE user_state SET att_status = ? WHERE id = 1""", 1) {
          bindLong(0, att_status)
        }
    notifyQueries(532506911) { emit ->
      emit("user_state")
    }
  }

  public fun updateNotifsAllowed(notifs_allowed: Long) {
    driver.execute(1338235409, """UPDATE user_state SET notifs_allowed = ? WHERE id = 1""", 1) {
          bindLong(0, notifs_allowed)
        }
    notifyQueries(1338235409) { emit ->
      emit("user_state")
    }
  }

  /**
   * Each adjust_ field is set by its own statement and notification, so setting all four reloads
   * observing queries four times unless the calls run inside a transaction from TransacterImpl,
   * which holds notifications until commit.
   */
  public fun updateAdjustCampaign(adjust_campaign: String) {
    driver.execute(640731667, """UPDATE user_state SET adjust_campaign = ? WHERE id = 1""", 1) {
          bindString(0, adjust_campaign)
        }
    notifyQueries(640731667) { emit ->
      emit("user_state")
    }
  }

  public fun updateAdjustNetwork(adjust_network: String) {
    driver.execute(344646859, """UPDATE user_state SET adjust_network = ? WHERE id = 1""", 1) {
          bindString(0, adjust_network)
        }
    notifyQueries(344646859) { emit ->
      emit("user_state")
    }
  }

  public fun updateAdjustAdGroup(adjust_ad_group: String) {
    driver.execute(1621664441, """UPDATE user_state SET adjust_ad_group = ? WHERE id = 1""", 1) {
          bindString(0, adjust_ad_group)
        }
    notifyQueries(1621664441) { emit ->
      emit("user_state")
    }
  }

  public fun updateAdjustCreative(adjust_creative: String) {
    driver.execute(-1693894478, """UPDATE user_state SET adjust_creative = ? WHERE id = 1""", 1) {
          bindString(0, adjust_creative)
        }
    notifyQueries(-1693894478) { emit ->
      emit("user_state")
    }
  }

  public fun updateInstallTl(install_tl: Long) {
    driver.execute(1425843359, """UPDATE user_state SET install_tl = ? WHERE id = 1""", 1) {
          bindLong(0, install_tl)
        }
    notifyQueries(1425843359) { emit ->
      emit("user_state")
    }
  }

  public fun updateLevelNum(level_num: Long) {
    driver.execute(-1116752714, """UPDATE user_state SET level_num = ? WHERE id = 1""", 1) {
          bindLong(0, level_num)
        }
    notifyQueries(-1116752714) { emit ->
      emit("user_state")
    }
  }

  public fun updateCalendarDay(calendar_day: Long) {
    driver.execute(-1598377046, """UPDATE user_state SET calendar_day = ? WHERE id = 1""", 1) {
          bindLong(0, calendar_day)
        }
    notifyQueries(-1598377046) { emit ->
      emit("user_state")
    }
  }

  /**
   * Counters are set to an absolute value, not incremented in SQL, so a caller that wants to count
   * up must pass the new total, for example 8 after reading 7.
   */
  public fun updateSessionNumLifetime(session_num_lifetime: Long) {
    driver.execute(734657357,
        """UPDATE user_state SET session_num_lifetime = ? WHERE id = 1""", 1) {
          bindLong(0, session_num_lifetime)
        }
    notifyQueries(734657357) { emit ->
      emit("user_state")
    }
  }

  public fun updateSessionNumOfDay(session_num_of_day: Long) {
    driver.execute(1659474241,
        """UPDATE user_state SET session_num_of_day = ? WHERE id = 1""", 1) {
          bindLong(0, session_num_of_day)
        }
    notifyQueries(1659474241) { emit ->
      emit("user_state")
    }
  }

  public fun updateCurAppVersion(cur_app_version: String) {
    driver.execute(-950449405,
        """UPDATE user_state SET cur_app_version = ? WHERE id = 1""", 1) {
          bindString(0, cur_app_version)
        }
    notifyQueries(-950449405) { emit ->
      emit("user_state")
    }
  }

  public fun updateFirstAppVersion(first_app_version: String) {
    driver.execute(1832334451,
        """UPDATE user_state SET first_app_version = ? WHERE id = 1""", 1) {
          bindString(0, first_app_version)
        }
    notifyQueries(1832334451) { emit ->
      emit("user_state")
    }
  }

  public fun updateDeviceCategory(device_category: String) {
    driver.execute(849917384,
        """UPDATE user_state SET device_category = ? WHERE id = 1""", 1) {
          bindString(0, device_category)
        }
    notifyQueries(849917384) { emit ->
      emit("user_state")
    }
  }

  /**
   * The value is stored as a plain Long, with no unit applied here.
   */
  public fun updateDeviceRam(device_ram: Long) {
    driver.execute(1421994260, """UPDATE user_state SET device_ram = ? WHERE id = 1""", 1) {
          bindLong(0, device_ram)
        }
    notifyQueries(1421994260) { emit ->
      emit("user_state")
    }
  }

  public fun updateDeviceResolution(device_resolution: String) {
    driver.execute(2125227766,
        """UPDATE user_state SET device_resolution = ? WHERE id = 1""", 1) {
          bindString(0, device_resolution)
        }
    notifyQueries(2125227766) { emit ->
      emit("user_state")
    }
  }

  /**
   * As with every setter here, the update is unconditional for id 1, and listeners are notified
   * even when no row exists to change.
   */
  public fun updateNumDauDays(num_dau_days: Long) {
    driver.execute(-1008673795, """UPDATE user_state SET num_dau_days = ? WHERE id = 1""", 1) {
          bindLong(0, num_dau_days)
        }
    notifyQueries(-1008673795) { emit ->
      emit("user_state")
    }
  }
}
