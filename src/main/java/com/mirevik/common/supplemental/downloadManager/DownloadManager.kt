/*
 * Runs the platform's HTTP client and file operations as suspending calls on the platform IO
 * dispatcher, turning any thrown error into null or false. The content download has two stages:
 * fetch the archive, then unzip it for a level. Its outcome goes to a DownloadManagerCallback
 * instead of being returned.
 */
package com.mirevik.common.supplemental.downloadManager

import com.mirevik.common.supplemental.CoroutineManager
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

object DownloadManager {
    /**
     * Returns the body even for an error status, since no status check is made; null only when the
     * request or the read throws.
     */
    internal suspend fun downloadJson(url: String): String? {
        return withContext(CoroutineManager.platform.dispatcherIO) {
            try {
                val client = CoroutineManager.platform.httpClient
                val response = client.get(url) {}
                response.bodyAsText()
            } catch (e: Throwable) {
                null
            }
        }
    }

    internal suspend fun downloadMainContentZip(directoryName: String, url: String, levelNum: Int, callback: DownloadManagerCallback) {
        val response = withContext(CoroutineManager.platform.dispatcherIO) {
            try {
                val client = CoroutineManager.platform.httpClient
                val response = client.get(url) {}
                // A non-success status becomes null, so the caller reports onFail without trying
                // to unzip.
                if (response.status.isSuccess()) response else null
            } catch (e: Throwable) {
                null
            }
        }

        if (response == null) {
            callback.onFail()
            return
        }

        val result = withContext(CoroutineManager.platform.dispatcherIO) {
            try {
                CoroutineManager.platform.unzipMainContentToDirectory(directoryName, response, levelNum)
            } catch (e: Throwable) {
                null
            }
        }

        // The callback runs in the caller's context, outside the IO dispatcher; a null unzip
        // result and an exception both end in onFail.
        if (result == null) {
            callback.onFail()
        } else {
            callback.onSuccess(result)
        }
    }

    /**
     * False covers both a missing file and an error while checking.
     */
    internal suspend fun fileExists(directoryName: String, fileName: String): Boolean {
        return withContext(CoroutineManager.platform.dispatcherIO) {
            try {
                CoroutineManager.platform.fileExists(directoryName, fileName)
            } catch (e: Throwable) {
                false
            }
        }
    }

    internal suspend fun deleteMainContent(directoryName: String, levelNum: Int): Boolean {
        return withContext(CoroutineManager.platform.dispatcherIO) {
            try {
                CoroutineManager.platform.deleteMainContent(directoryName, levelNum)
            } catch (e: Throwable) {
                false
            }
        }
    }
}
