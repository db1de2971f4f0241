/*
 * Exposes the schema and a factory for CgSdkDB as extensions on its class reference, keeping the
 * internal implementation class out of callers' sight.
 */
@file:JvmName("CgSdkDBImplKt")

package com.mirevik.common.db.common

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.mirevik.common.db.CgSdkDB

import kotlin.reflect.KClass

public val KClass<CgSdkDB>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = CgSdkDBImpl.Schema

public fun KClass<CgSdkDB>.newInstance(driver: SqlDriver): CgSdkDB = CgSdkDBImpl(driver)
