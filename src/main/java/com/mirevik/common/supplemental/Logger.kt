package com.mirevik.common.supplemental

import android.util.Log
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Writes every message it is given; callers gate it themselves with Util.shouldLog().
 */
fun platformLog(message: String) {
    Log.d("MireVikSDK", message)
}

/**
 * Lazy-message logger: `d` only builds and writes its message when logging is on, `w` always.
 */
object Logger {
    fun d(message: () -> String) {
        if (Util.shouldLog()) platformLog(message())
    }

    fun w(message: () -> String) {
        platformLog(message())
    }
}

/**
 * The primitive's content for [key], or [default] when the key is missing or not a primitive,
 * in the style of org.json optString.
 */
fun JsonObject.optString(key: String, default: String): String =
    (this[key] as? JsonPrimitive)?.content ?: default
