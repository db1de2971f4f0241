/*
 * Parses ampersand-separated text into int or string lists, returning the caller's default when
 * input is null, empty or yields no usable pieces.
 */
package com.mirevik.common.core.puzzleMaster

internal fun parseIntList(value: String?, default: List<Int>): List<Int> {
    if (value.isNullOrEmpty()) return default
    // Pieces are trimmed and non-numbers dropped: "3&x& 5" gives [3, 5], while "x&y" gives the
    // default.
    return value.split("&").mapNotNull { it.trim().toIntOrNull() }.takeIf { it.isNotEmpty() } ?: default
}

internal fun parseStringList(value: String?, default: List<String>): List<String> {
    if (value.isNullOrEmpty()) return default
    // Only empty pieces are dropped and nothing is trimmed: "a&&b" gives [a, b].
    return value.split("&").filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() } ?: default
}
