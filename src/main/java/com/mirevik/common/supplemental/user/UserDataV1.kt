/*
 * Abstract contract for per-user state: ID, puzzle level, session counts, calendar day and install
 * time. Only the puzzle level has a setter.
 */
package com.mirevik.common.supplemental.user

abstract class UserDataV1 {
    abstract fun userId(): String
    abstract fun puzzleLevelNum(): Int
    abstract fun setPuzzleLevelNum(levelNum: Int)
    abstract fun sessionNumLifeTime(): Int
    abstract fun sessionNumOfTheDay(): Int
    abstract fun calendarDay(): Int
    abstract fun installTimestamp(): Long
    abstract fun firstSessionOfDay(): Boolean
}
