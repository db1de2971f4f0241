/*
 * Writes ad request and impression events into the local historic database and later fills in load
 * results, clicks and closes on the same rows. Each insert reads the current day, session and
 * midnight time from SessionManager on the calling thread, stores the day and session on the ad
 * unit, and copies every needed field into locals before handing a closure to
 * HistoricDatabaseManager.runDbAsync. The update methods read the day back from the ad unit and
 * return early when it is below zero, so an insert must have run on that unit first. Both inserts
 * write the same cachedDauDay field, so updates use whichever insert ran last on that unit. Any
 * Throwable thrown inside the background work is caught and only logged, so a failed write never
 * reaches the caller.
 */
package com.mirevik.common.core.historic

import com.mirevik.common.core.ads.forceClose.ForceCloseAdsRuntimes
import com.mirevik.common.core.ads.model.SdkAdUnit
import com.mirevik.common.core.ads.model.SdkAdUnitLoadData
import com.mirevik.common.core.ads.model.SdkAdUnitRequestData
import com.mirevik.common.core.ads.model.SdkAdUnitViewData
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.SessionManager

/**
 * The write path into `ad_request` + `ad_view`, plus the `ads_state` counter increment on impression.
 *
 * ## Partitioning & async go together
 * Insert calls:
 *  1. Sample `SessionManager.dauDay` / `sessionNum` ONCE and store them on the `SdkAdUnit`.
 *  2. Wrap the INSERT in [HistoricDatabaseManager.runDbAsync] for non-blocking
 *     background execution.
 *
 * UPDATE calls pass the cached `dauDay` to the `ad_request` / `ad_view` queries and are
 * skipped when it is unset. They also run through [HistoricDatabaseManager.runDbAsync],
 * so the caller never blocks on the database.
 */
object HistoricAdsWriter {

    /** Ad source recorded on every row. */
    private const val AD_SOURCE = "max"

    // ── ad_request ──────────────────────────────────────────────────────────

    internal fun insertAdRequest(
        adUnit: SdkAdUnit,
        requestData: SdkAdUnitRequestData,
        requestTl: Long,
    ) {
        // Only the entry logs depend on Util.shouldLog; the skip and exception logs further down
        // are written unconditionally.
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.insertAdRequest: entry adUnitName=${adUnit.adUnitName} requestId=${adUnit.requestId} retry=${adUnit.retryCount} dbReady=${HistoricDatabaseManager.dbReady.value}")
        }
        // These are read here, before the async hop, so the row carries the day and session that
        // were current when the request was made, not when the background write happens to run.
        val dauDay = SessionManager.dauDay
        val sessionNum = SessionManager.sessionNum
        val midnightTl = SessionManager.midnightTl
        // The update methods match rows on cachedDauDay and skip when it is below zero, so setting
        // it here is what lets the later load updates find this row.
        adUnit.cachedDauDay = dauDay
        adUnit.cachedSessionNum = sessionNum

        // Snapshot adUnit fields used for insert so later changes to the unit
        // don't leak into this INSERT's parameters.
        val adType = adUnit.adType
        val adUnitName = adUnit.adUnitName
        val adUnitId = adUnit.adUnitId
        val requestId = adUnit.requestId
        val retry = adUnit.retryCount
        // load_bucket is stored as the text form of requestData.loadBucket.
        val loadBucket = requestData.loadBucket.toString()
        val floorCpm = requestData.floorCpm
        val ceilCpm = requestData.ceilCpm
        val floorMult1 = requestData.floorMult1
        val floorMult2 = requestData.floorMult2

        // The closure captures only the locals above plus requestTl and midnightTl, never adUnit
        // itself, so the values are fixed at call time even if the write runs later.
        HistoricDatabaseManager.runDbAsync { db ->
            try {
                // The load result columns start as null and are filled later by updateLoadSuccess
                // or updateLoadFailure; retry and the day values are widened to Long to match the
                // query parameters.
                db.adRequestQueries.insert(
                    ad_type = adType,
                    ad_unit_name = adUnitName,
                    ad_unit_id = adUnitId,
                    source = AD_SOURCE,
                    midnight_tl = midnightTl,
                    request_tl = requestTl,
                    request_id = requestId,
                    retry_number = retry.toLong(),
                    load_bucket = loadBucket,
                    floor = floorCpm,
                    ceil = ceilCpm,
                    fm1 = floorMult1,
                    fm2 = floorMult2,
                    loaded = null,
                    rev = null,
                    cpm = null,
                    network = null,
                    creative_id = null,
                    load_tl = null,
                    latency = null,
                    dau_day = dauDay.toLong(),
                    session_num = sessionNum.toLong(),
                )
            } catch (t: Throwable) {
                // Errors are caught as well as exceptions, so a failed insert leaves no row and
                // only produces this log line.
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: insertAdRequest: exception: $t")
            }
        }
    }

    /**
     * Rows are matched by request_id, retry_number and dau_day. The caller passes the retry value from
     * request time because adUnit.retryCount may have moved on since the insert.
     */
    internal fun updateAdRequestLoadSuccess(
        adUnit: SdkAdUnit,
        loadData: SdkAdUnitLoadData,
        retryNumberAtRequest: Int,
        loadTl: Long,
        latencyMs: Long,
    ) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.updateAdRequestLoadSuccess: entry adUnitName=${adUnit.adUnitName} requestId=${adUnit.requestId} retryAtReq=$retryNumberAtRequest loadTl=$loadTl latencyMs=$latencyMs")
        }
        // The day comes from the unit rather than SessionManager, so a load that finishes after a
        // day change still targets its row: inserted with dauDay 5, load returns when the session
        // day is 6, cachedDauDay is still 5 and the row matches.
        val dauDay = adUnit.cachedDauDay
        if (dauDay < 0) {
            platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdRequestLoadSuccess: cachedDauDay unset, skipping")
            return
        }
        val rev: Double = loadData.rev
        // cpm is revenue per thousand impressions: rev 0.0025 gives cpm 2.5.
        val cpm: Double = loadData.rev * 1000.0
        val network: String = loadData.network
        val cid: String = loadData.cid
        // requestId is read at call time and must still equal the value stored by insertAdRequest
        // for the update to match a row.
        val requestId = adUnit.requestId

        HistoricDatabaseManager.runDbAsync { db ->
            try {
                db.adRequestQueries.updateLoadSuccess(
                    rev = rev,
                    cpm = cpm,
                    network = network,
                    creative_id = cid,
                    load_tl = loadTl,
                    latency = latencyMs,
                    request_id = requestId,
                    retry_number = retryNumberAtRequest.toLong(),
                    dau_day = dauDay.toLong(),
                )
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdRequestLoadSuccess: exception: $t")
            }
        }
    }

    /**
     * Matches the row the same way as updateAdRequestLoadSuccess, by request_id, the retry number
     * from request time and the cached day.
     */
    internal fun updateAdRequestLoadFailure(
        adUnit: SdkAdUnit,
        retryNumberAtRequest: Int,
        loadTl: Long,
        latencyMs: Long,
    ) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.updateAdRequestLoadFailure: entry adUnitName=${adUnit.adUnitName} requestId=${adUnit.requestId} retryAtReq=$retryNumberAtRequest loadTl=$loadTl latencyMs=$latencyMs")
        }
        val dauDay = adUnit.cachedDauDay
        if (dauDay < 0) {
            platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdRequestLoadFailure: cachedDauDay unset, skipping")
            return
        }
        val requestId = adUnit.requestId

        HistoricDatabaseManager.runDbAsync { db ->
            try {
                // Only the time and latency are written. The rev, cpm, network and
                // creative_id columns keep the nulls set at insert.
                db.adRequestQueries.updateLoadFailure(
                    load_tl = loadTl,
                    latency = latencyMs,
                    request_id = requestId,
                    retry_number = retryNumberAtRequest.toLong(),
                    dau_day = dauDay.toLong(),
                )
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdRequestLoadFailure: exception: $t")
            }
        }
    }

    // ── ad_view ─────────────────────────────────────────────────────────────

    /**
     * Inserts a new `ad_view` row AND increments the placement counter on `ads_state`.
     * Both run inside one transaction so they land together.
     */
    internal fun insertAdView(
        adUnit: SdkAdUnit,
        viewData: SdkAdUnitViewData,
        impressionTl: Long,
    ) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.insertAdView: entry adUnitName=${adUnit.adUnitName} viewRequestId=${adUnit.viewRequestId} adPlacement=${adUnit.adPlacement} rev=${adUnit.revenue} network=${adUnit.networkName} impressionTl=$impressionTl")
        }
        // This overwrites the day cached by insertAdRequest, so click and close updates, and any
        // load update run on this unit afterwards, use the day of the impression.
        val dauDay = SessionManager.dauDay
        val sessionNum = SessionManager.sessionNum
        val midnightTl = SessionManager.midnightTl
        adUnit.cachedDauDay = dauDay
        adUnit.cachedSessionNum = sessionNum

        // Snapshot adUnit fields used for insert (see insertAdRequest comment).
        val adType = adUnit.adType
        val adPlacement = adUnit.adPlacement
        val adUnitName = adUnit.adUnitName
        val adUnitId = adUnit.adUnitId
        val requestId = adUnit.requestId
        val viewRequestId = adUnit.viewRequestId
        val revenue = adUnit.revenue
        val cpm = adUnit.cpm
        val networkName = adUnit.networkName
        val creativeId = adUnit.creativeId
        val showMultiplier = adUnit.showMultiplier
        // The key joins type and placement with an underscore; when no entry exists for that pair,
        // 0 is stored. The value is converted with toLong before it is written.
        val autoForceCloseTime: Long =
            ForceCloseAdsRuntimes.forceCloseTimes["${adType}_${adPlacement}"]?.toLong() ?: 0L

        HistoricDatabaseManager.runDbAsync { db ->
            try {
                // Inside one transaction an exception from either statement rolls both back and is
                // then handled by the catch below, so no view row is ever stored without its
                // counter change or the reverse.
                db.transaction {
                    // game_placement receives the same adPlacement value as ad_placement. After
                    // the insert, only the placements "interstitial" and "rewarded_video" bump a
                    // counter; any other placement stores the row with no counter change.
                    db.adViewQueries.insertImpression(
                        ad_type = adType,
                        ad_placement = adPlacement,
                        ad_unit_name = adUnitName,
                        ad_unit_id = adUnitId,
                        source = AD_SOURCE,
                        midnight_tl = midnightTl,
                        impression_tl = impressionTl,
                        request_id = requestId,
                        view_request_id = viewRequestId,
                        rev = revenue,
                        cpm = cpm,
                        network = networkName,
                        creative_id = creativeId,
                        game_placement = adPlacement,
                        show_multiplier = showMultiplier,
                        auto_force_close_time = autoForceCloseTime,
                        dau_day = dauDay.toLong(),
                        session_num = sessionNum.toLong(),
                    )
                    // Bump the counter for the placement type that was shown.
                    when (adPlacement) {
                        "interstitial" -> db.adsStateQueries.incrementItAdPlacements()
                        "rewarded_video" -> db.adsStateQueries.incrementRvAdPlacements()
                    }
                }
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: insertAdView: exception: $t")
            }
        }
    }

    /**
     * Matches the ad_view row by viewRequestId and the cached day, so insertAdView must have run
     * on this unit first; otherwise the day may be unset and the call is skipped.
     */
    internal fun updateAdViewClick(adUnit: SdkAdUnit, clickTl: Long) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.updateAdViewClick: entry adUnitName=${adUnit.adUnitName} viewRequestId=${adUnit.viewRequestId} clickTl=$clickTl")
        }
        val dauDay = adUnit.cachedDauDay
        if (dauDay < 0) {
            platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdViewClick: cachedDauDay unset, skipping")
            return
        }
        // viewRequestId is read at call time and must still equal the value stored by insertAdView
        // for the update to hit the row.
        val viewRequestId = adUnit.viewRequestId

        HistoricDatabaseManager.runDbAsync { db ->
            try {
                db.adViewQueries.updateClick(
                    click_tl = clickTl,
                    view_request_id = viewRequestId,
                    dau_day = dauDay.toLong(),
                )
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdViewClick: exception: $t")
            }
        }
    }

    /**
     * adViewTime is logged with an "s" suffix and written to ad_view_time unchanged; the row is
     * matched the same way as in updateAdViewClick.
     */
    internal fun updateAdViewClose(adUnit: SdkAdUnit, closeTl: Long, adViewTime: Long) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.updateAdViewClose: entry adUnitName=${adUnit.adUnitName} viewRequestId=${adUnit.viewRequestId} closeTl=$closeTl adViewTime=${adViewTime}s")
        }
        val dauDay = adUnit.cachedDauDay
        if (dauDay < 0) {
            platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdViewClose: cachedDauDay unset, skipping")
            return
        }
        val viewRequestId = adUnit.viewRequestId

        // Like every other write here, the update runs through runDbAsync, so the caller returns
        // before the close time is stored.
        HistoricDatabaseManager.runDbAsync { db ->
            try {
                db.adViewQueries.updateClose(
                    close_tl = closeTl,
                    ad_view_time = adViewTime,
                    view_request_id = viewRequestId,
                    dau_day = dauDay.toLong(),
                )
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdViewClose: exception: $t")
            }
        }
    }
}
