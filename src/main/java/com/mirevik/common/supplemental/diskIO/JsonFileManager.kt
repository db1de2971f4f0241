/*
 * Declares suspending JSON persistence keyed by file name, decoding with a given deserializer and
 * encoding with a given serializer.
 */
package com.mirevik.common.supplemental.diskIO

import kotlinx.serialization.KSerializer

public interface JsonFileManager {

    public suspend fun <T : Any> readJson(
        fileName: String,
        deserializer: KSerializer<T>,
    ): T?

    public suspend fun <T : Any> writeJson(
        fileName: String,
        data: T,
        serializer: KSerializer<T>,
    )
}
