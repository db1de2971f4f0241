package com.mirevik.common.core.historic

/** Filter comparison operators. */
public enum class FilterOp { EQ, NEQ, GT, LT, GTE, LTE }
