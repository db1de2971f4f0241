package com.mirevik.common.supplemental.diskIO

import android.content.Context

/**
 * Service-locator pattern with lateinit. Must be initialized via [init] before use.
 * Callers access via [fileManager].
 */
public object JsonFileManagerProvider {

    /**
     * Reading fileManager before init throws UninitializedPropertyAccessException.
     */
    private lateinit var manager: JsonFileManager

    /**
     * A repeated call replaces the manager.
     */
    public fun init(context: Context) {
        manager = JsonFileManagerAndroid(context)
    }

    public val fileManager: JsonFileManager
        get() = manager
}
