/*
 * Callbacks for download results; every method defaults to doing nothing.
 */
package com.mirevik.common.supplemental.downloadManager

interface DownloadManagerCallback {
    fun onFail() {}
    fun onSuccess() {}
    fun onSuccess(data: String) {}
    fun onSuccess(data: List<String>) {}
}
