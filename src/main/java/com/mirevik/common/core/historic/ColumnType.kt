package com.mirevik.common.core.historic

/**
 * Column types supported by the Historic DB.
 */
public enum class ColumnType { STRING, DOUBLE, BOOLEAN }
