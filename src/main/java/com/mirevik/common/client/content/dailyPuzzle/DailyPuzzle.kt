/*
 * Returns daily puzzle data from DailyPuzzleManager as a string, passing useUTC through unchanged.
 */
package com.mirevik.common.client.content.dailyPuzzle

import com.mirevik.common.core.content.dailyPuzzle.DailyPuzzleManager

object DailyPuzzle {

    fun getDailyPuzzle(useUTC: Boolean): String {
        return DailyPuzzleManager.getDailyPuzzleData(useUTC)
    }
}
