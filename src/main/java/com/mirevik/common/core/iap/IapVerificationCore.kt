/*
 * Verifies in-app purchases through a platform bridge, keeping at most one pending purchase as
 * JSON in PrefManager.cgsdk_iap_pending. submitForVerification validates its input and persists an
 * entry. If Adjust is not ready it stops there; otherwise it fires the attempt event and starts
 * verification. onAdjustInitComplete and rerunRetryIfPending replay a persisted entry through
 * processOneRetry, which moves it from disk into inFlightRetryEntry. handleVerifyCallback clears
 * that disk and memory state, queues a tracker, and on a passed result for the matching store
 * identifier marks the user as a payer and reports revenue. The volatile fields are shared by
 * coroutines on scopeFeatures and assume each callback follows one verify call.
 */
package com.mirevik.common.core.iap

import com.mirevik.common.core.growth.events.adRev.FacebookAdRevEvents
import com.mirevik.common.core.growth.events.runtimeBased.RuntimeBasedEvents
import com.mirevik.common.core.growth.events.web2App.Web2AppEvents
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Orchestrator for the IAP verification + KMP gated logics flow.
 *
 * Three entry points:
 *  - submitForVerification: persist + fire the IAP attempt event + invoke the
 *    platform-side verifyAndTrackPurchase()
 *  - handleVerifyCallback: fires the purchase_verification tracker; on
 *    PASSED, runs KMP gated logics
 *  - onAdjustInitComplete: flips the Adjust signal + processes one retry if a
 *    pre-Adjust submission is pending
 *
 * Stale pre-upgrade entries (missing localCurrencyCode) are discarded, not
 * migrated.
 */
public object IapVerificationCore {

    /**
     * Set only by onAdjustInitComplete and never reset here; it gates rerunRetryIfPending, while
     * submitForVerification checks platform.isAdjustInitDone instead.
     */
    @Volatile
    internal var adjustInitDoneSignaled: Boolean = false

    /**
     * Holds a replayed entry after its disk copy is cleared, so handleVerifyCallback can still
     * resolve it; while non-null the callback reports the retry flag s10 as "1".
     */
    @Volatile
    internal var inFlightRetryEntry: PendingVerificationEntry? = null

    /**
     * Millisecond timestamp taken just before each verifyAndTrackPurchase call; the callback
     * subtracts it to report how long verification took.
     */
    @Volatile
    internal var inFlightVerifyStartMs: Long? = null

    /**
     * Unknown keys are ignored so stored JSON carrying extra fields still decodes; any other
     * decode failure makes readPendingEntry return null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Compared exactly against the trimmed currency, so " USD " passes but "usd" or "EUR" is
     * rejected.
     */
    private const val USD: String = "USD"

    /**
     * The numeric checks run synchronously on the caller's thread, and the rest runs in a launched
     * coroutine, so every rejection is only logged and the caller gets no result.
     */
    public fun submitForVerification(
        revenue: Double,
        currency: String?,
        productId: String?,
        storeIdentifier: String?,
        orderId: String?,
        localPrice: Double,
        localCurrencyCode: String?,
    ) {
        // Revenue is only checked for being finite; unlike localPrice, its sign is not checked.
        if (!revenue.isFinite()) {
            platformLog("MireVikSDK: Kmp: IapVerificationCore: submitForVerification: rejected -- " +
                "non-finite revenue=$revenue (productId=$productId, storeIdentifier=$storeIdentifier)")
            return
        }
        // Reject non-finite (Infinity / NaN) or non-positive prices.
        if (!localPrice.isFinite() || localPrice <= 0.0) {
            platformLog("MireVikSDK: Kmp: IapVerificationCore: submitForVerification: rejected -- " +
                "invalid localPrice=$localPrice (must be finite and > 0; productId=$productId, storeIdentifier=$storeIdentifier)")
            return
        }

        // productId and storeIdentifier are checked here rather than before the launch, so these
        // rejections also happen asynchronously.
        CoroutineManager.scopeFeatures.launch {
            if (productId.isNullOrEmpty()) {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: submitForVerification: rejected -- productId null/empty")
                return@launch
            }
            if (storeIdentifier.isNullOrEmpty()) {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: submitForVerification: rejected -- storeIdentifier null/empty")
                return@launch
            }

            // Reject if a pending entry already exists.
            if (readPendingEntry() != null) {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: IapVerificationCore: submitForVerification: pending entry already exists; ignoring (storeIdentifier=$storeIdentifier)")
                }
                return@launch
            }

            // Both checks below run and log before the submission is rejected.
            var rejected = false

            // Silent-skip on non-"USD".
            if (currency?.trim() != USD) {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: submitForVerification: non-USD currency; ignoring (currency=$currency)")
                rejected = true
            }

            // localCurrencyCode is required too.
            if (localCurrencyCode?.trim().isNullOrEmpty()) {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: submitForVerification: rejected -- empty/blank/null localCurrencyCode")
                rejected = true
            }

            if (rejected) {
                return@launch
            }

            // Normalize localCurrencyCode to uppercase at submit time so the
            // persisted entry carries the canonical form.
            val localCurrencyCodeNormalized = localCurrencyCode!!.trim().uppercase()
            // The untrimmed currency is kept, so an input of " USD " is persisted and passed on
            // with its spaces.
            val verifiedCurrency = currency!!

            // A deferred entry records iapAttemptFired = false so that processOneRetry fires the
            // attempt event later; a null orderId is stored as "".
            if (!CoroutineManager.platform.isAdjustInitDone) {
                // Adjust not initialized yet: persist and defer processing
                // until onAdjustInitComplete fires.
                val entry = PendingVerificationEntry(
                    storeIdentifier = storeIdentifier,
                    productId = productId,
                    revenue = revenue,
                    currency = verifiedCurrency,
                    iapAttemptFired = false,
                    orderId = orderId ?: "",
                    localPrice = localPrice,
                    localCurrencyCode = localCurrencyCodeNormalized,
                )
                // A failed encode or write is only logged, and the coroutine still returns, so
                // that purchase is then not retried from disk.
                persistPendingEntry(entry)
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: IapVerificationCore: submitForVerification: Adjust not ready; deferred (storeIdentifier=$storeIdentifier)")
                }
                return@launch
            }

            // Adjust is ready: persist, fire the attempt event on the
            // platform side, then invoke the platform-side verify call.
            val entry = PendingVerificationEntry(
                storeIdentifier = storeIdentifier,
                productId = productId,
                revenue = revenue,
                currency = verifiedCurrency,
                iapAttemptFired = true,
                orderId = orderId ?: "",
                localPrice = localPrice,
                localCurrencyCode = localCurrencyCodeNormalized,
            )
            // The entry is written before the platform calls so handleVerifyCallback can find it
            // on disk. If no callback comes, a later replay re-sends it, and iapAttemptFired =
            // true stops a second attempt event.
            persistPendingEntry(entry)

            CoroutineManager.platform.fireIapAttemptEvent(
                revenue = revenue,
                currency = verifiedCurrency,
                productId = productId,
                storeIdentifier = storeIdentifier,
                orderId = orderId ?: "",
                localPrice = localPrice,
                localCurrencyCode = localCurrencyCodeNormalized,
            )
            // Set right before verification starts, so the reported duration excludes the attempt
            // event.
            inFlightVerifyStartMs = CoroutineManager.platform.curTimestampMs
            CoroutineManager.platform.verifyAndTrackPurchase(
                revenue = revenue,
                currency = verifiedCurrency,
                productId = productId,
                storeIdentifier = storeIdentifier,
                orderId = orderId ?: "",
                localPrice = localPrice,
                localCurrencyCode = localCurrencyCodeNormalized,
            )
        }
    }

    /**
     * All work runs in a coroutine, and both the disk and in-memory state are cleared whatever the
     * status, so each callback consumes the current pending purchase.
     */
    public fun handleVerifyCallback(
        storeIdentifier: String,
        status: String,
        code: Int,
        message: String,
    ) {
        CoroutineManager.scopeFeatures.launch {
            // Resolve the entry this callback corresponds to. Prefer the
            // persisted entry; fall back to inFlightRetryEntry only when no
            // persisted entry exists.
            val persistedEntry = readPendingEntry()
            // On the retry path the disk copy is already cleared, so the in-memory entry is the
            // one usually found.
            val callbackEntry = persistedEntry ?: inFlightRetryEntry
            // The retry flag depends only on inFlightRetryEntry being set, even when the persisted
            // entry was the one chosen.
            val isRetryPath = (inFlightRetryEntry != null)
            // For example, a start of 1000 ms and a current time of 1750 ms give 750; with no
            // recorded start the duration is 0.
            val durationMs: Long = inFlightVerifyStartMs?.let {
                CoroutineManager.platform.curTimestampMs - it
            } ?: 0L

            // Clearing happens before tracking and gating, so a duplicate callback for the same
            // purchase finds no entry, and even a PASSED duplicate skips the gated logic.
            clearEntryFromPrefmanager()
            inFlightRetryEntry = null
            inFlightVerifyStartMs = null

            val verificationStatus = parseStatus(status)

            // Fire the tracking track under purchase_verification.
            try {
                // Missing entry fields are reported as empty strings; s5 and s14 use
                // Double.toString, so 4.99 becomes "4.99", and s3 uses curTimestamp rather than
                // the millisecond value.
                val tracker = TrackerShared().apply {
                    parent = "feature"
                    s1 = "purchase_verification"
                    s2 = verificationStatus.toWireString()
                    s3 = CoroutineManager.platform.curTimestamp.toString()
                    s4 = callbackEntry?.productId ?: ""
                    s5 = callbackEntry?.revenue?.toString() ?: ""
                    s6 = callbackEntry?.currency ?: ""
                    s7 = callbackEntry?.storeIdentifier ?: ""
                    s8 = code.toString()
                    s9 = message
                    s10 = if (isRetryPath) "1" else "0"
                    s11 = if (verificationStatus == VerificationStatus.PASSED) "1" else "0"
                    s12 = durationMs.toString()
                    s13 = callbackEntry?.orderId ?: ""
                    s14 = callbackEntry?.localPrice?.toString() ?: ""
                    s15 = callbackEntry?.localCurrencyCode ?: ""
                }
                // Any failure while building or queuing the tracker is caught, so the gated logic
                // below still runs.
                TrackController.updateInPendingTracking(tracker.getString())
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: handleVerifyCallback: tracker fire exception: ${t.message}")
            }

            // Execute KMP gated logics on PASSED only, and only when a
            // matching entry was captured for this callback.
            if (verificationStatus != VerificationStatus.PASSED) {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: IapVerificationCore: handleVerifyCallback: non-PASSED status=$verificationStatus (storeIdentifier=$storeIdentifier); skipping gated logics")
                }
                return@launch
            }
            if (callbackEntry == null) {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: handleVerifyCallback: PASSED but no pending entry captured (neither disk nor in-memory fallback); skipping KMP gated logics (storeIdentifier=$storeIdentifier)")
                return@launch
            }
            // Guards against a callback for a different purchase being credited with the pending
            // entry's revenue.
            if (callbackEntry.storeIdentifier != storeIdentifier) {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: handleVerifyCallback: storeIdentifier mismatch (callback=$storeIdentifier, persisted=${callbackEntry.storeIdentifier}); skipping KMP gated logics")
                return@launch
            }
            // KMP gated logics — passed all 3 gates (PASSED + entry present + identity match).
            User.isPayer = true
            RuntimeBasedEvents.updateIapRevenue(callbackEntry.revenue)
            FacebookAdRevEvents.updateIapRevenue(callbackEntry.revenue)
            Web2AppEvents.updateIapRevenue(callbackEntry.revenue)
        }
    }

    /**
     * The flag is set synchronously before the launch, so rerunRetryIfPending calls made from then
     * on are allowed to proceed.
     */
    public fun onAdjustInitComplete() {
        adjustInitDoneSignaled = true
        CoroutineManager.scopeFeatures.launch {
            val entry = readPendingEntry()
            if (entry == null) {
                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: IapVerificationCore: onAdjustInitComplete: no pending entry")
                }
                return@launch
            }

            if (entry.localCurrencyCode.isEmpty()) {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: onAdjustInitComplete: stale pre-upgrade entry (no localCurrencyCode); discarding")
                clearEntryFromPrefmanager()
                // The in-memory entry is cleared too, so a later callback neither falls back to an
                // older retry entry nor reports the retry flag.
                inFlightRetryEntry = null
                return@launch
            }

            processOneRetry(entry)
        }
    }

    /**
     * Does nothing until onAdjustInitComplete has run; after that it repeats the same replay path
     * without the no-entry log.
     */
    internal fun rerunRetryIfPending() {
        if (!adjustInitDoneSignaled) return
        CoroutineManager.scopeFeatures.launch {
            val entry = readPendingEntry() ?: return@launch
            if (entry.localCurrencyCode.isEmpty()) {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: rerunRetryIfPending: stale pre-upgrade entry (no localCurrencyCode); discarding")
                clearEntryFromPrefmanager()
                inFlightRetryEntry = null
                return@launch
            }
            processOneRetry(entry)
        }
    }

    /**
     * The entry lives only in memory from here on, so if the process ends before the callback
     * arrives, this purchase is no longer on disk to replay.
     */
    private suspend fun processOneRetry(entry: PendingVerificationEntry) {
        inFlightRetryEntry = entry
        // Drop the persisted copy; the entry is kept in inFlightRetryEntry.
        clearEntryFromPrefmanager()
        if (!entry.iapAttemptFired) {
            // The attempt event was deferred at submit time; fire it now,
            // before the verification call.
            CoroutineManager.platform.fireIapAttemptEvent(
                revenue = entry.revenue,
                currency = entry.currency,
                productId = entry.productId,
                storeIdentifier = entry.storeIdentifier,
                orderId = entry.orderId,
                localPrice = entry.localPrice,
                localCurrencyCode = entry.localCurrencyCode,
            )
        }
        inFlightVerifyStartMs = CoroutineManager.platform.curTimestampMs
        CoroutineManager.platform.verifyAndTrackPurchase(
            revenue = entry.revenue,
            currency = entry.currency,
            productId = entry.productId,
            storeIdentifier = entry.storeIdentifier,
            orderId = entry.orderId,
            localPrice = entry.localPrice,
            localCurrencyCode = entry.localCurrencyCode,
        )
    }

    // Persistence.

    private fun persistPendingEntry(entry: PendingVerificationEntry) {
        // Encode and write errors are logged and swallowed, and callers carry on as if the write
        // had succeeded.
        try {
            val raw = json.encodeToString(PendingVerificationEntry.serializer(), entry)
            PrefManager.cgsdk_iap_pending = raw
            platformLog("MireVikSDK: Kmp: IapVerificationCore: persistPendingEntry: saving: ${PrefManager.cgsdk_iap_pending}")
        } catch (t: Throwable) {
            platformLog("MireVikSDK: Kmp: IapVerificationCore: persistPendingEntry: failed to encode/persist; ${t.message}")
        }
    }

    /**
     * An empty string means no entry. A corrupt value also yields null, so the next submission is
     * accepted and overwrites it.
     */
    internal fun readPendingEntry(): PendingVerificationEntry? {
        return try {
            val raw = PrefManager.cgsdk_iap_pending
            platformLog("MireVikSDK: Kmp: IapVerificationCore: persistPendingEntry: reading: $raw")
            if (raw.isEmpty()) null
            else json.decodeFromString(PendingVerificationEntry.serializer(), raw)
        } catch (t: Throwable) {
            platformLog("MireVikSDK: Kmp: IapVerificationCore: readPendingEntry: failed to read/parse cgsdk_iap_pending; treating as absent. ${t.message}")
            null
        }
    }

    /**
     * Writes the empty-string marker that readPendingEntry treats as absent.
     */
    private fun clearEntryFromPrefmanager() {
        try {
            PrefManager.cgsdk_iap_pending = ""
        } catch (t: Throwable) {
            platformLog("MireVikSDK: Kmp: IapVerificationCore: clearEntryFromPrefmanager: failed; ${t.message}")
        }
    }

    /**
     * Matching ignores case and surrounding whitespace, so " SUCCESS " gives PASSED; null and
     * unrecognised values fall back to NOT_VERIFIED.
     */
    internal fun parseStatus(status: String?): VerificationStatus {
        return when (status?.trim()?.lowercase()) {
            "success" -> VerificationStatus.PASSED
            "failure" -> VerificationStatus.FAILED
            "unknown" -> VerificationStatus.UNKNOWN
            "not_verified" -> VerificationStatus.NOT_VERIFIED
            else -> {
                platformLog("MireVikSDK: Kmp: IapVerificationCore: parseStatus: unrecognised verificationStatus=\"$status\"; treating as NOT_VERIFIED")
                VerificationStatus.NOT_VERIFIED
            }
        }
    }
}

/**
 * Maps each status back to the lowercase string parseStatus accepts, so "Failure" parses to FAILED
 * and is tracked as "failure".
 */
fun VerificationStatus.toWireString(): String = when (this) {
    VerificationStatus.PASSED -> "success"
    VerificationStatus.FAILED -> "failure"
    VerificationStatus.UNKNOWN -> "unknown"
    VerificationStatus.NOT_VERIFIED -> "not_verified"
}
