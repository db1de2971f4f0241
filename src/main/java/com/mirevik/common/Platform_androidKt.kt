/*
 * Returns a new AndroidPlatform instance on each getPlatform call.
 */
@file:JvmName("Platform_androidKt")

package com.mirevik.common

fun getPlatform(): Platform = AndroidPlatform()
