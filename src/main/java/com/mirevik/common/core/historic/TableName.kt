/*
 * Enumerates the tables a historic query may target, matched by lowercase name.
 */
package com.mirevik.common.core.historic

enum class TableName {
    AD_REQUEST,
    AD_VIEW,
    SESSION,
    GAME_METRICS,
    USER_STATE,
}
