/*
 * Starts the download of one level's asset zip: when tracking is on it first queues a
 * download_request event keyed by level number and id, then hands the URL from getAssetsUrl to
 * DownloadManager.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.downloadManager.DownloadManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared

internal suspend fun MainContent.downloadLevelAsset(levelNum: Int, levelId: String, asset: String) {
    try {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: MainContent: downloadLevel: download call: " + levelNum + " " + getAssetsUrl(asset))
        }
        if (MainContentRuntimes.shouldFireTracking()) {
            val trackerShared = TrackerShared();
            trackerShared.parent = "feature"
            trackerShared.s1 = "main_content"
            trackerShared.s2 = "main_content_assets"
            trackerShared.s3 = "download_request"
            trackerShared.s4 = "${levelNum}_$levelId"
            trackerShared.s5 = asset
            TrackController.updateInPendingTracking(trackerShared.getString())
        }
        // The DownloadLevelCallback bound to this level is what later lowers
        // downloadInProgressCount and moves the level out of INPROGRESS, so the count stays raised
        // until DownloadManager reports back.
        DownloadManager.downloadMainContentZip("app_main_content", getAssetsUrl(asset), levelNum, DownloadLevelCallback(levelNum))
    } catch (e: Exception) {
        platformLog("MireVikSDK: Kmp: MainContent: downloadLevel: exception: " + e.toString())
    }
}
