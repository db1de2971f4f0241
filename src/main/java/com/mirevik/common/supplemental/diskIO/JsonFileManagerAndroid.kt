/*
 * Stores and loads kotlinx-serialized JSON files in a cgsdk directory beside the app's files
 * directory, running reads and writes on the platform IO dispatcher. Reads give null when the file
 * is absent or cannot be read or decoded. Writes replace the whole file, and their errors reach
 * the caller.
 */
package com.mirevik.common.supplemental.diskIO

import android.content.Context
import com.mirevik.common.supplemental.CoroutineManager
import java.io.File
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Android [JsonFileManager] storing JSON files in a `cgsdk` directory next to the app's files directory.
 */
public class JsonFileManagerAndroid(private val context: Context) : JsonFileManager {

    /**
     * Unknown keys are ignored, so a file with extra fields still decodes into the current type.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    /**
     * Recomputed on each access, creating the directory when it is absent.
     */
    private val directory: File
        get() =
            File(
                context.filesDir.parent,
                "cgsdk",
            ).also { if (!it.exists()) it.mkdirs() }

    override suspend fun <T : Any> readJson(
        fileName: String,
        deserializer: KSerializer<T>,
    ): T? = withContext(CoroutineManager.platform.dispatcherIO) {
        val file = File(directory, fileName)
        if (!file.exists()) return@withContext null
        try {
            json.decodeFromString(deserializer, file.readText())
        } catch (_: Throwable) {
            null
        }
    }

    override suspend fun <T : Any> writeJson(
        fileName: String,
        data: T,
        serializer: KSerializer<T>,
    ) {
        withContext(CoroutineManager.platform.dispatcherIO) {
            val file = File(directory, fileName)
            file.writeText(json.encodeToString(serializer, data))
        }
    }
}
