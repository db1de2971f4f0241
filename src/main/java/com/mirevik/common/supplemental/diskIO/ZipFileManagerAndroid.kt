/*
 * Extracts a zip archive streamed from an HTTP response into a per-level folder under the app's
 * data directory, and checks for or deletes files in those folders. Every entry point finds its
 * base folder through getDirectory, which needs an activity from UtilAndroid and creates the
 * folder on demand. Extraction writes entries into a timestamped temporary folder, dropping
 * metadata names and cleaning each path. Only after the whole archive has been read is that folder
 * renamed into level_N. Errors that are caught come back as null or false.
 */
package com.mirevik.common.supplemental.diskIO

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.UtilAndroid
import com.mirevik.common.supplemental.platformLog
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

object ZipFileManagerAndroid {
    /**
     * Resolves directoryName against the parent of filesDir, so the folder sits beside files
     * rather than inside it, and creates it if absent; with no activity set it returns null, and
     * every caller then gives up at once.
     */
    private fun getDirectory(directoryName: String): File? {
        val activity = UtilAndroid.activity
        if (activity != null) {
            val directory = File(activity.filesDir.parent, directoryName)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            return directory
        }
        return null
    }

    /**
     * Returns true if the zip entry should be skipped (e.g. macOS/IDE junk).
     * Skips __MACOSX, .DS_Store, ._* (macOS metadata), Thumbs.db, desktop.ini, .gitkeep, .gitignore.
     */
    private fun shouldSkipEntry(entryName: String): Boolean {
        // Backslashes are turned into slashes so archives built on Windows match the same rules;
        // this check runs on both the raw entry name and the cleaned one.
        val normalized = entryName.replace('\\', '/')
        if (normalized.contains("__MACOSX")) return true
        val lastSegment = normalized.substringAfterLast('/')
        if (lastSegment == ".DS_Store" || lastSegment == "._DS_Store") return true
        // Covers AppleDouble companions such as "._icon.png".
        if (lastSegment.startsWith("._")) return true
        if (lastSegment.equals("Thumbs.db", ignoreCase = true)) return true
        if (lastSegment.equals("desktop.ini", ignoreCase = true)) return true
        if (lastSegment == ".gitkeep" || lastSegment == ".gitignore") return true
        return false
    }

    /**
     * Sanitizes a zip entry path so it is safe for the game folder (preserve subdirs).
     * - Uses game-safe separator (File.separator) on Android.
     * - Rejects path traversal (../): removes segments that are ".." or "."; entries with only those are skipped.
     * - Drops empty segments, so leading/trailing and duplicate separators disappear.
     */
    private fun sanitizePath(path: String): String {
        // Dot segments are dropped, not resolved: "a\\..\\b//c/" yields the segments a, b and c,
        // joined as "a/b/c", so "a/../b" becomes "a/b" rather than "b".
        val segments = path.replace('\\', '/').split('/').filter {
            it.isNotEmpty() && it != "." && it != ".."
        }
        return segments.joinToString(File.separator)
    }

    /**
     * Unzips into directoryName/level_N/. Extracts to a temp folder first and only replaces level_N
     * after the whole archive has been read, so a failed download or broken archive leaves the old level untouched.
     * @return list of paths "level_N/path/to/file" for each extracted file, or null on error.
     */
    internal suspend fun unzipMainContentToDirectory(
        directoryName: String,
        response: HttpResponse,
        levelNum: Int,
    ): List<String>? {
        val filePaths = mutableListOf<String>()
        val directory = getDirectory(directoryName) ?: return null

        // The timestamp keeps temporary folders from separate attempts for the same level apart.
        val tempDir = File(
            directory,
            ".tmp_level_${levelNum}_${System.currentTimeMillis()}",
        )
        tempDir.mkdirs()

        val levelSubDir = File(directory, "level_$levelNum")

        try {
            val channel = response.bodyAsChannel()
            channel.toInputStream().use { inputStream: InputStream ->
                ZipInputStream(BufferedInputStream(inputStream, 65536)).use { zipInputStream ->
                    val tempRoot = tempDir.canonicalFile
                    while (true) {
                        val zipEntry = zipInputStream.nextEntry ?: break
                        // The finally block closes each entry even when the loop skips it with
                        // continue, so the stream moves to the next entry; errors from closeEntry
                        // are ignored.
                        try {
                            if (shouldSkipEntry(zipEntry.name)) {
                                if (Util.shouldLog()) {
                                    platformLog("MireVikSDK: Kmp: MainContent: unzipMainContentToDirectory: skipped: ${zipEntry.name}")
                                }
                                continue
                            }

                            val cleanName = sanitizePath(zipEntry.name)
                            if (Util.shouldLog()) {
                                platformLog("MireVikSDK: Kmp: MainContent: unzipMainContentToDirectory: cleanName: $cleanName ${zipEntry.name}")
                            }

                            // Entry names made only of "." or ".." segments or separators, such as
                            // "../", reduce to an empty string here.
                            if (cleanName.isEmpty()) {
                                continue
                            }

                            // Skip macOS/IDE metadata (__MACOSX, .DS_Store, ._*, etc.)
                            if (shouldSkipEntry(cleanName)) {
                                if (Util.shouldLog()) {
                                    platformLog("MireVikSDK: Kmp: MainContent: unzipMainContentToDirectory: skipped cleanName: $cleanName")
                                }
                                continue
                            }

                            if (Util.shouldLog()) {
                                platformLog("MireVikSDK: Kmp: MainContent: unzipMainContentToDirectory: passed: $cleanName")
                            }

                            // Canonicalizing resolves links and dot segments; appending the
                            // separator in the prefix test stops a sibling whose name merely
                            // starts with the temp folder's name from passing.
                            val newFile = File(tempDir, cleanName).canonicalFile
                            if (!newFile.path.startsWith(tempRoot.path + File.separator) && newFile != tempRoot) {
                                continue
                            }
                            if (zipEntry.isDirectory) {
                                newFile.mkdirs()
                            } else {
                                newFile.parentFile?.mkdirs()
                                newFile.outputStream().use { zipInputStream.copyTo(it) }
                                // The path is stored relative to the temporary root, so it stays
                                // valid after that folder is renamed to level_N.
                                filePaths.add(newFile.relativeTo(tempRoot).path)
                            }
                        } finally {
                            try {
                                zipInputStream.closeEntry()
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }

            // An empty archive, or one where every entry was skipped, yields null and leaves any
            // existing level in place.
            if (filePaths.isEmpty()) {
                tempDir.deleteRecursively()
                return null
            }

            // Replace levelSubDir only after successful full extract.
            if (levelSubDir.exists()) {
                // The old level is moved aside instead of deleted, so it can be put back if the
                // new folder cannot take its name.
                val backupDir = File(directory, ".old_level_${levelNum}_${System.currentTimeMillis()}")
                if (!levelSubDir.renameTo(backupDir)) {
                    tempDir.deleteRecursively()
                    return null
                }
                if (!tempDir.renameTo(levelSubDir)) {
                    backupDir.renameTo(levelSubDir)
                    tempDir.deleteRecursively()
                    return null
                }
                // The backup is removed only once the new level is in place.
                backupDir.deleteRecursively()
            } else {
                if (!tempDir.renameTo(levelSubDir)) {
                    tempDir.deleteRecursively()
                    return null
                }
            }
            // For example, the entry "img/a.png" with levelNum 3 is returned as
            // "level_3/img/a.png".
            return filePaths.map { "level_$levelNum/$it" }
        } catch (e: Exception) {
            // Any failure, including a network error partway through the stream, discards the
            // partial temporary folder and leaves level_N as it was.
            tempDir.deleteRecursively()
            return null
        }
    }

    internal fun fileExists(
        directoryName: String,
        fileName: String,
    ): Boolean {
        val directory = getDirectory(directoryName) ?: return false
        // fileName is resolved against the base folder, so a path in the list returned by
        // unzipMainContentToDirectory can be passed in as it stands.
        val file = File(directory, fileName)
        return try {
            file.exists()
        } catch (e: Exception) {
            false
        }
    }

    internal fun deleteMainContent(
        directoryName: String,
        levelNum: Int,
    ): Boolean {
        val directory = getDirectory(directoryName) ?: return false
        val levelSubDir = File(directory, "level_$levelNum")
        return try {
            // A missing level folder also gives false, so false does not tell absence apart from a
            // failed deletion.
            if (levelSubDir.exists()) levelSubDir.deleteRecursively() else false
        } catch (e: Exception) {
            false
        }
    }
}
