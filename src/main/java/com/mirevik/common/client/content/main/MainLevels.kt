/*
 * Suspends while MainContent fetches the data string for one level number.
 */
package com.mirevik.common.client.content.main

import com.mirevik.common.core.content.main.MainContent

object MainLevels {
    suspend fun getLevelData(levelNum: Int): String {
        return MainContent.getLevelData(levelNum)
    }
}
