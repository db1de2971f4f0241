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
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.insertAdRequest: entry adUnitName=${adUnit.AdUnitName} requestId=${adUnit.RequestId} retry=${adUnit.RetryCount} dbReady=${HistoricDatabaseManager.dbReady.value}")
        }
        val dauDay = SessionManager.dauDay
        val sessionNum = SessionManager.sessionNum
        // midnightTl is sampled alongside the day but is not cached. Only the INSERT writes it.
        val midnightTl = SessionManager.midnightTl
        // The day and session are cached on the unit so that the later UPDATE calls target the
        // same dau_day partition as this row, even if the day rolls over between the request and
        // the load result. The UPDATE calls treat a negative cachedDauDay as unset and write
        // nothing.
        adUnit.cachedDauDay = dauDay
        adUnit.cachedSessionNum = sessionNum

        // Snapshot adUnit fields used for insert so later changes to the unit
        // don't leak into this INSERT's parameters.
        val adType = adUnit.AdType
        val adUnitName = adUnit.AdUnitName
        val adUnitId = adUnit.AdUnitId
        val requestId = adUnit.RequestId
        val retry = adUnit.RetryCount
        // The load bucket is stored in its string form.
        val loadBucket = requestData.loadBucket.toString()
        val floorCpm = requestData.floorCpm
        val ceilCpm = requestData.ceilCpm
        val floorMult1 = requestData.floorMult1
        val floorMult2 = requestData.floorMult2

        // The block captures only the locals snapshotted above, so the unit can change freely
        // after this call returns.
        HistoricDatabaseManager.runDbAsync { db ->
            try {
                db.adRequestQueries.insert(
                    ad_type = adType,
                    ad_unit_name = adUnitName,
                    ad_unit_id = adUnitId,
                    ad_source = AD_SOURCE,
                    midnight_tl = midnightTl,
                    request_tl = requestTl,
                    bid_request_tl = null,
                    request_id = requestId,
                    retry = retry,
                    load_bucket = loadBucket,
                    request_floor_cpm = floorCpm,
                    request_ceil_cpm = ceilCpm,
                    request_floor_mult1 = floorMult1,
                    request_floor_mult2 = floorMult2,
                    load_rev = null,
                    load_cpm = null,
                    load_network = null,
                    load_cid = null,
                    load_tl = null,
                    load_latency = null,
                    dau_day = dauDay,
                    session_num = sessionNum,
                )
            } catch (t: Throwable) {
                // The exception is logged and swallowed, which loses this row. Later UPDATE calls
                // for it then match no row.
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: insertAdRequest: exception: $t")
            }
        }
    }

    /**
     * Rows are matched by request_id, retry and dau_day. The caller passes the retry value from
     * request time because adUnit.RetryCount may have moved on since the insert.
     */
    internal fun updateAdRequestLoadSuccess(
        adUnit: SdkAdUnit,
        loadData: SdkAdUnitLoadData,
        retryNumberAtRequest: Int,
        loadTl: Long,
        latencyMs: Long,
    ) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.updateAdRequestLoadSuccess: entry adUnitName=${adUnit.AdUnitName} requestId=${adUnit.RequestId} retryAtReq=$retryNumberAtRequest loadTl=$loadTl latencyMs=$latencyMs")
        }
        val dauDay = adUnit.cachedDauDay
        // A negative value means no insert has cached a day on this unit. Skipping avoids an
        // UPDATE keyed on an invalid partition.
        if (dauDay < 0) {
            platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdRequestLoadSuccess: cachedDauDay unset, skipping")
            return
        }
        val rev: Double = loadData.rev
        // The per-impression revenue is scaled to a per-thousand figure. For example, rev 0.0025
        // gives cpm 2.5.
        val cpm: Double = loadData.rev * 1000.0
        val network: String = loadData.network
        val cid: String = loadData.cid
        // RequestId is read now, on the calling thread, so that a later change to the unit cannot
        // redirect this async update.
        val requestId = adUnit.RequestId

        HistoricDatabaseManager.runDbAsync { db ->
            try {
                db.adRequestQueries.updateLoadSuccess(
                    load_rev = rev,
                    load_cpm = cpm,
                    load_network = network,
                    load_cid = cid,
                    load_tl = loadTl,
                    load_latency = latencyMs,
                    request_id = requestId,
                    retry = retryNumberAtRequest,
                    dau_day = dauDay,
                )
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdRequestLoadSuccess: exception: $t")
            }
        }
    }

    internal fun updateAdRequestLoadFailure(
        adUnit: SdkAdUnit,
        retryNumberAtRequest: Int,
        loadTl: Long,
        latencyMs: Long,
    ) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.updateAdRequestLoadFailure: entry adUnitName=${adUnit.AdUnitName} requestId=${adUnit.RequestId} retryAtReq=$retryNumberAtRequest loadTl=$loadTl latencyMs=$latencyMs")
        }
        val dauDay = adUnit.cachedDauDay
        if (dauDay < 0) {
            platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdRequestLoadFailure: cachedDauDay unset, skipping")
            return
        }
        val requestId = adUnit.RequestId

        HistoricDatabaseManager.runDbAsync { db ->
            try {
                // Only the time and latency are written. The load_rev, load_cpm, load_network and
                // load_cid columns keep the nulls set at insert.
                db.adRequestQueries.updateLoadFailure(
                    load_tl = loadTl,
                    load_latency = latencyMs,
                    request_id = requestId,
                    retry = retryNumberAtRequest,
                    dau_day = dauDay,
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
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.insertAdView: entry adUnitName=${adUnit.AdUnitName} viewRequestId=${adUnit.ViewRequestId} adPlacement=${adUnit.AdPlacement} rev=${adUnit.Revenue} network=${adUnit.NetworkName} impressionTl=$impressionTl")
        }
        // This samples the day again and overwrites the value cached at request time. Click and
        // close updates therefore match the ad_view row's dau_day, not the ad_request row's.
        val dauDay = SessionManager.dauDay
        val sessionNum = SessionManager.sessionNum
        val midnightTl = SessionManager.midnightTl
        adUnit.cachedDauDay = dauDay
        adUnit.cachedSessionNum = sessionNum

        // Snapshot adUnit fields used for insert (see insertAdRequest comment).
        val adType = adUnit.AdType
        val adPlacement = adUnit.AdPlacement
        val adUnitName = adUnit.AdUnitName
        val adUnitId = adUnit.AdUnitId
        val requestId = adUnit.RequestId
        val viewRequestId = adUnit.ViewRequestId
        val revenue = adUnit.Revenue
        val cpm = adUnit.Cpm
        val networkName = adUnit.NetworkName
        val creativeId = adUnit.CreativeId
        val showMultiplier = adUnit.ShowMultiplier
        // The lookup key is built as "<adType>_<adPlacement>". When there is no entry for that
        // key, 0 is stored.
        val autoForceCloseTime: Long =
            ForceCloseAdsRuntimes.forceCloseTimes["${adType}_${adPlacement}"]?.toLong() ?: 0L

        HistoricDatabaseManager.runDbAsync { db ->
            try {
                // The insert and the counter bump either both commit or both roll back. A
                // placement other than "interstitial" or "rewarded_video" still inserts a row but
                // bumps no counter. On failure the view is only logged and is never retried.
                db.transaction {
                    db.adViewQueries.insertImpression(
                        ad_type = adType,
                        ad_placement = adPlacement,
                        ad_unit_name = adUnitName,
                        ad_unit_id = adUnitId,
                        ad_source = AD_SOURCE,
                        midnight_tl = midnightTl,
                        impression_tl = impressionTl,
                        request_id = requestId,
                        view_request_id = viewRequestId,
                        rev = revenue,
                        cpm = cpm,
                        network = networkName,
                        cid = creativeId,
                        creative_details = adPlacement,
                        show_multiplier = showMultiplier,
                        auto_force_close_time = autoForceCloseTime,
                        dau_day = dauDay,
                        session_num = sessionNum,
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

    internal fun updateAdViewClick(adUnit: SdkAdUnit, clickTl: Long) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.updateAdViewClick: entry adUnitName=${adUnit.AdUnitName} viewRequestId=${adUnit.ViewRequestId} clickTl=$clickTl")
        }
        val dauDay = adUnit.cachedDauDay
        if (dauDay < 0) {
            platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdViewClick: cachedDauDay unset, skipping")
            return
        }
        val viewRequestId = adUnit.ViewRequestId

        HistoricDatabaseManager.runDbAsync { db ->
            try {
                // The click is matched by view_request_id and the cached dau_day only. It updates
                // no ad_request row.
                db.adViewQueries.updateClick(
                    click_tl = clickTl,
                    view_request_id = viewRequestId,
                    dau_day = dauDay,
                )
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdViewClick: exception: $t")
            }
        }
    }

    internal fun updateAdViewClose(adUnit: SdkAdUnit, closeTl: Long, adViewTime: Long) {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] HistoricAdsWriter.updateAdViewClose: entry adUnitName=${adUnit.AdUnitName} viewRequestId=${adUnit.ViewRequestId} closeTl=$closeTl adViewTime=${adViewTime}s")
        }
        val dauDay = adUnit.cachedDauDay
        if (dauDay < 0) {
            platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdViewClose: cachedDauDay unset, skipping")
            return
        }
        val viewRequestId = adUnit.ViewRequestId

        HistoricDatabaseManager.runDbAsync { db ->
            try {
                // As with the click update, the row is matched by view_request_id and the cached
                // dau_day. It does not touch the ads_state counters.
                db.adViewQueries.updateClose(
                    close_tl = closeTl,
                    ad_view_time = adViewTime,
                    view_request_id = viewRequestId,
                    dau_day = dauDay,
                )
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: HistoricAdsWriter: updateAdViewClose: exception: $t")
            }
        }
    }
}
