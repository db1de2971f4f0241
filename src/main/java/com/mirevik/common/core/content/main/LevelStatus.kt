/*
 * Five states a level's status can take; LevelData starts at NONE.
 */
package com.mirevik.common.core.content.main

enum class LevelStatus {
    NONE,DOWNLOAD,INPROGRESS,READY, COMPLETED
}
