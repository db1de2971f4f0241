/*
 * Drives an ad-caching feature for the interstitial placement. It keeps per-load-bucket floor
 * multipliers, request budgets and statistics snapshots, turns them into a CPM floor and a time to
 * request for each interstitial request, and destroys low-CPM or old loaded ads through the ads
 * bridge. initialise must run first: it loads JSON state from PrefManager, applies runtime values,
 * migrates legacy floor state when none exists and starts the eligibility check, and many hooks
 * return early until it has succeeded. Event hooks stay synchronous and launch their work on the
 * features scope. The counters and snapshots they update are later flattened into a tracker
 * payload and written back by persistAll, and each mutator replaces a whole immutable map or data
 * class with a modified copy instead of editing it in place.
 */
package com.mirevik.common.core.ads.adCaching

import com.mirevik.common.core.ads.adsBridgeDestroyAd
import com.mirevik.common.core.ads.adsBridgeGetAdUnitInfo
import com.mirevik.common.core.ads.adsBridgeGetItAdTypeAdUnitNames
import com.mirevik.common.core.ads.adsBridgeGetMaxLoadedCpmForItPlacement
import com.mirevik.common.core.ads.adsBridgeGetNumAdsLoadedForItAdType
import com.mirevik.common.core.ads.adsBridgeGetNumAdsLoadedForRvAdType
import com.mirevik.common.core.ads.adsBridgeGetRvAdTypeAdUnitNames
import com.mirevik.common.core.ads.adsBridgeGetSortedAdUnitNamesForItAdPlacement
import com.mirevik.common.core.ads.adsBridgeIsItAdTypeLoaded
import com.mirevik.common.core.ads.adsBridgeIsRvAdTypeLoaded
import com.mirevik.common.core.ads.isAdsBridgeRegistered
import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.coroutines.SnapshotCache
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.experiment.ExperimentManager
import com.mirevik.common.supplemental.track.model.TrackerShared
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// -----------------------------------------------------------------------------
// AdCachingCore — entry points of the Ad Caching feature. Holds the floor
// multiplier state, the per-bucket snapshots and the tracking counters, decides
// the floor and time to request for ads, runs the destroy logic, builds the
// tracker payload and persists its state. Public entry points stay synchronous
// and dispatch their heavier work through `CoroutineManager.scopeFeatures.launch`.
// -----------------------------------------------------------------------------
internal object AdCachingCore {

    /**
     * Set only after loadRuntimes succeeds in initialise and never cleared in this object. The
     * event hooks, saveData, the destroy-trigger checks and the floor query all test it, so none
     * of them act before the persisted state has been loaded.
     */
    @Volatile private var initDone = false

    // -------------------------------------------------------------------------
    // Feature state — set by initialise/checkEligibility, read by the public
    // methods.
    // -------------------------------------------------------------------------
    @Volatile internal var featureOn: Boolean = false
    /**
     * Read together with featureOn by the adCaching getters. Once both this flag and the
     * rewarded-video flag are true, checkEligibility stops launching the background check.
     */
    @Volatile internal var isItAdTypeOnForItPlacement: Boolean = false
    /**
     * When true, loaded rewarded-video ads count toward numAdsLoadedForItPlacement and therefore
     * toward the load bucket. If the interstitial flag is also on, rewarded-video floor queries
     * get a time of 2.
     */
    @Volatile internal var isRvAdTypeOnForItPlacement: Boolean = false

    /**
     * Holds the multipliers behind the most recent interstitial floor. Each
     * getFloorAndTimeToRequestForItAdType call zeroes it first and sets it only once a floor is
     * computed, so it reads 0.0 after a call that found no bucket data or threw before that point.
     */
    @Volatile private var itAdTypeCurFloorMultiplier1: Double = 0.0
    @Volatile private var itAdTypeCurFloorMultiplier2: Double = 0.0

    // Rewarded-video placement impressions in the current session.
    @Volatile internal var numRvAdPlacementImpsInSession: Int = 0

    // -------------------------------------------------------------------------
    // Persisted state — see loadData / persistAll.
    // -------------------------------------------------------------------------
    @Volatile private var curFloorState: AdCachingFloorState = AdCachingFloorState()
    /**
     * Lifetime counters reported in the tracker payload. numHardLaunchesDone grows once per
     * successful initialise, and numMultipliersChangedPerBucket counts how often each bucket's
     * multipliers were rescaled by the server or by the fill-rate logic.
     */
    @Volatile internal var curTrackingCounters: AdCachingTrackingCounters = AdCachingTrackingCounters()
    /**
     * Per-bucket statistics keyed by load bucket. The inc* mutators and destroy paths silently
     * skip a bucket that has no snapshot, so the keys set here by
     * checkAndUpdateItAdTypeMultipliersData (or restored by loadData) decide which buckets collect
     * data.
     */
    @Volatile private var curBucketState: Map<Int, AdCachingBucketSnapshot> = emptyMap()

    /**
     * Restored by loadData and written by persistAll; nothing else in this object changes it.
     */
    @Volatile internal var lastTrackingAt: Long = 0L

    // Average CPM over the last 7 DAU days, keyed by ad placement
    // ("interstitial" / "rewarded_video").
    internal val avgCpmByPlacementCache = SnapshotCache<String, Double>(
        "AdCaching.avgCpmByPlacement",
    ) {
        // Only these two placement keys are computed, each over the last 7 DAU days. A refresh is
        // launched after initialise and after every ad view, so the averages used by floors and
        // destroys can follow new impressions.
        mapOf(
            "interstitial" to AdCachingHistoricReader.getAvgCpmForAdPlacementForLastNDauDays("interstitial", 7),
            "rewarded_video" to AdCachingHistoricReader.getAvgCpmForAdPlacementForLastNDauDays("rewarded_video", 7),
        )
    }

    // -------------------------------------------------------------------------
    // Synchronisation for saving the persisted state.
    // -------------------------------------------------------------------------
    internal val saveMutex = Mutex()

    // -------------------------------------------------------------------------
    // JSON config — tolerant decode (`ignoreUnknownKeys`) and every field
    // written on encode (`encodeDefaults`).
    // -------------------------------------------------------------------------
    private val jsonConfig: Json = Json {
        // Without this, a stored blob carrying extra fields would fail to decode, and loadData
        // would then fall back to default state for that blob.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Destroying rewarded-video ads is only supported on platform client 0.
    private val isAdCachingRvDestroySupported: Boolean
        get() = CoroutineManager.platform.client == 0

    // -------------------------------------------------------------------------
    // Public API — initialization.
    // -------------------------------------------------------------------------

    /**
     * Bring the Ad Caching feature online. Subsequent calls after a successful
     * init are no-ops.
     */
    internal fun initialise() {
        // A call that stopped early (flag off or loadRuntimes failure) leaves initDone false, so
        // the next call repeats the whole sequence, including loadData.
        if (initDone) return
        // With the flag off nothing is loaded and initDone stays false, so every initDone-guarded
        // hook remains inert.
        if (!Constants.getIsAdCachingEnabled()) {
            // The semicolon puts return outside the logging if, so the method exits whether or not
            // logging is enabled.
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: initialise: feature flag off"); return
        }
        // The check only logs. Initialisation continues even when the bridge is missing.
        verifyBridgeRegistered()
        // The chosen variant selects which runtime values loadRuntimes applies. It is also
        // reported as tracker field s3.
        val mainVariant = ExperimentManager.getChosenVariant("ads_ab_infra_it")
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: initialise: experiment variant: $mainVariant")

        // Load persisted state before the runtime values are applied.
        loadData()

        // Apply runtime variables for the chosen variant; bail if that fails.
        if (!AdCachingRuntime.loadRuntimes(mainVariant)) {
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: initialise: loadRuntimes failed — feature off")
            // Returning here leaves initDone false while the state just loaded stays in memory. A
            // later initialise reloads it from PrefManager.
            return
        }

        // Counted only on a launch that got past loadRuntimes. It stays in memory until persistAll
        // or saveData writes it out.
        curTrackingCounters = curTrackingCounters.copy(
            numHardLaunchesDone = curTrackingCounters.numHardLaunchesDone + 1,
        )
        // Set before migration and before checkEligibility, because checkEligibility returns
        // immediately while initDone is false.
        initDone = true

        // Migration: if no floor state exists yet, seed it from the legacy data.
        if (curFloorState.itAdTypeCurMultipliersOnLoadBucket.isEmpty() &&
            curFloorState.itAdTypeOldMultipliersOnLoadBucket.isEmpty() &&
            curFloorState.itAdTypeNumRequestsOnLoadBucket.isEmpty()
        ) {
            // Runs only when all three floor maps are empty, which is the case on a first run or
            // after a decode fallback. A null result leaves the empty state, and
            // checkAndUpdateItAdTypeMultipliersData bootstraps from that state because its stored
            // server map is empty.
            val migrated = migrateLegacyFloorState()
            if (migrated != null) {
                curFloorState = migrated
                // The migrated state is written at once instead of waiting for the next saveData.
                persistAll()
            }
        }

        // Now that initDone is true, this actually launches the background eligibility check.
        checkEligibility()
        // The refresh is asynchronous, so initialise returns without waiting for the averages.
        CoroutineManager.scopeFeatures.launch { refreshAvgCpmByPlacementCache() }
    }

    /**
     * Log when the ads bridge has not been registered before initialisation.
     */
    private fun verifyBridgeRegistered() {
        // isAdsBridgeRegistered only gates this log. It guards none of the later bridge calls.
        if (!isAdsBridgeRegistered()) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: verifyBridgeRegistered: ads bridge not registered — " +
                "AdsBridge.setupBridge() missed before Main.initialiseKMP?")
        }
    }

    /**
     * Re-run the eligibility check in the background unless both the
     * interstitial and the rewarded-video ad types are already on for the
     * interstitial placement.
     */
    internal fun checkEligibility() {
        // Before initialise completes, the check is never launched.
        if (!initDone) return
        // Once both flags are true no further check is launched, so frequent callers such as
        // incNumRvAdPlacementImpsInSession stop spawning coroutines.
        if (isItAdTypeOnForItPlacement && isRvAdTypeOnForItPlacement) return
        CoroutineManager.scopeFeatures.launch {
            // The call is fully qualified so it reaches the package-level function of the same
            // name instead of recursing into this member.
            com.mirevik.common.core.ads.adCaching.checkEligibility()
        }
    }

    // -------------------------------------------------------------------------
    // Floor multipliers per load bucket.
    // -------------------------------------------------------------------------

    /**
     * Sync the local floor multipliers with the server's per-bucket values.
     * On first run every bucket is seeded from the server. Afterwards a changed
     * server value is applied to the local multipliers relative to the previous
     * server value, new buckets are added and removed buckets are dropped.
     */
    internal fun checkAndUpdateItAdTypeMultipliersData() {
        // The new maps are all built before curFloorState, curTrackingCounters and curBucketState
        // are replaced, so an exception while building them leaves the earlier state in place.
        try {
            // The last server values applied, keyed by bucket index. Comparing new server values
            // against these detects server changes without disturbing local fill-rate adjustments.
            val prevServerMults = curFloorState.itAdTypeOldMultipliersOnLoadBucket
            // A list of "m1&m2" strings whose index is the load bucket.
            val serverMults = AdCachingRuntime.floorMultipliersPerBucket

            // Bootstrap on first launch.
            if (prevServerMults.isEmpty()) {
                // First run: local and server pairs start identical, change counts start at 0, and
                // each bucket gets a fresh snapshot recording its starting string. Assigning
                // newBucketData below discards any bucket snapshots loaded from disk.
                val newServerPairs = mutableMapOf<Int, AdCachingMultiplierPair>()
                val newLocalPairs = mutableMapOf<Int, AdCachingMultiplierPair>()
                val newRequests = mutableMapOf<Int, Int>()
                val newFrequencies = mutableMapOf<Int, Int>()
                val newBucketData = mutableMapOf<Int, AdCachingBucketSnapshot>()

                for ((bucket, multStr) in serverMults.withIndex()) {
                    // A malformed string parses to the default pair, so a bad entry still creates
                    // a bucket instead of being skipped.
                    val pair = parseMultiplierString(multStr)
                    newServerPairs[bucket] = pair
                    newLocalPairs[bucket] = pair
                    newFrequencies[bucket] = 0
                    newBucketData[bucket] = AdCachingBucketSnapshot(itAdTypeStartMultipliers = multStr)
                    // For "1.25&0.8", mult1 is 1.25, so the budget is floor(1.25*20+5) = 30
                    // requests.
                    newRequests[bucket] = computeNumRequestsForBucket(pair.mult1)
                }
                curFloorState = AdCachingFloorState(
                    itAdTypeCurMultipliersOnLoadBucket = newLocalPairs,
                    itAdTypeOldMultipliersOnLoadBucket = newServerPairs,
                    itAdTypeNumRequestsOnLoadBucket = newRequests,
                )
                curTrackingCounters = curTrackingCounters.copy(
                    numMultipliersChangedPerBucket = newFrequencies,
                )
                curBucketState = newBucketData
                // This method persists nothing itself. The new state reaches disk only through
                // persistAll or saveData.
                return
            }

            // Apply the server's latest values onto the local multipliers.
            // Unchanged server values leave the local multipliers untouched.
            val newServerLen = serverMults.size
            val prevServerLen = prevServerMults.size
            // Working copies. All of them replace the live state together at the end.
            val newServerMults = prevServerMults.toMutableMap()
            val newCurMults = curFloorState.itAdTypeCurMultipliersOnLoadBucket.toMutableMap()
            val newRequests = curFloorState.itAdTypeNumRequestsOnLoadBucket.toMutableMap()
            val newFrequencies = curTrackingCounters.numMultipliersChangedPerBucket.toMutableMap()
            val newBucketData = curBucketState.toMutableMap()

            // Only buckets present in both the old and the new list are compared. The two loops
            // below handle growth and shrinkage.
            val minLoopLen = if (newServerLen < prevServerLen) newServerLen else prevServerLen
            for (bucket in 0 until minLoopLen) {
                val newMultStr = serverMults[bucket]
                val oldServerMult = newServerMults[bucket]
                val oldLocalMult = newCurMults[bucket]
                // A bucket missing from either stored map is left alone rather than reseeded.
                if (oldServerMult != null && oldLocalMult != null) {
                    val newServerMult = parseMultiplierString(newMultStr)
                    // Only a changed parsed server pair triggers rescaling. An unchanged server
                    // value keeps any local adjustment made by the fill-rate logic.
                    if (newServerMult != oldServerMult) {
                        // Scale the local multiplier by the server's change,
                        // capped at 2.0.
                        val sf1 = newServerMult.mult1
                        val sf2 = newServerMult.mult2
                        val of1 = oldServerMult.mult1
                        val of2 = oldServerMult.mult2
                        val did1 = oldLocalMult.mult1
                        val did2 = oldLocalMult.mult2

                        // Zero-guard for divide-by-zero on the old server value.
                        var ofUse1 = of1
                        var ofUse2 = of2
                        var didUse1 = did1
                        var didUse2 = did2
                        // A zero old server value would divide by zero, so both the old value and
                        // the local value are treated as 1. The new local value is then simply the
                        // new server value.
                        if (ofUse1 == 0.0) { ofUse1 = 1.0; didUse1 = 1.0 }
                        if (ofUse2 == 0.0) { ofUse2 = 1.0; didUse2 = 1.0 }

                        // Example: old server 1.0, local 1.2, new server 1.5 gives 1.5*1.2/1.0 =
                        // 1.8. With a new server value of 2.0, the raw 2.4 is capped to 2.0 below.
                        val rawMult1 = sf1 * didUse1 / ofUse1
                        val rawMult2 = sf2 * didUse2 / ofUse2

                        // Only an upper bound of 2.0 is applied here; there is no lower bound.
                        val newLocalMult1 = Math.min(2.0, rawMult1)
                        val newLocalMult2 = Math.min(2.0, rawMult2)

                        newCurMults[bucket] = AdCachingMultiplierPair(newLocalMult1, newLocalMult2)
                        // Storing the new server pair makes the next server change relative to
                        // this one.
                        newServerMults[bucket] = newServerMult

                        // Reset the request budget for the new multipliers.
                        newRequests[bucket] = computeNumRequestsForBucket(newLocalMult1)

                        // Counted per bucket and reported as tracker field s10.
                        newFrequencies[bucket] = (newFrequencies[bucket] ?: 0) + 1
                    }
                }
            }

            // Append any newly-introduced buckets from the server.
            for (bucket in minLoopLen until newServerLen) {
                // A newly added bucket is seeded exactly as on first run, with its change count at
                // 0.
                val multStr = serverMults[bucket]
                val pair = parseMultiplierString(multStr)
                newServerMults[bucket] = pair
                newCurMults[bucket] = pair
                newFrequencies[bucket] = 0
                newBucketData[bucket] = AdCachingBucketSnapshot(itAdTypeStartMultipliers = multStr)
                newRequests[bucket] = computeNumRequestsForBucket(pair.mult1)
            }

            // Drop obsolete buckets when the server list shrinks.
            for (bucket in newServerLen until prevServerLen) {
                // Every index from the new list size up to the old size is removed from all five
                // maps, so the stored buckets again match the server list length.
                newServerMults.remove(bucket)
                newCurMults.remove(bucket)
                newFrequencies.remove(bucket)
                newBucketData.remove(bucket)
                newRequests.remove(bucket)
            }

            // The three floor maps are replaced together so their bucket keys stay aligned.
            curFloorState = AdCachingFloorState(
                itAdTypeCurMultipliersOnLoadBucket = newCurMults,
                itAdTypeOldMultipliersOnLoadBucket = newServerMults,
                itAdTypeNumRequestsOnLoadBucket = newRequests,
            )
            curTrackingCounters = curTrackingCounters.copy(
                numMultipliersChangedPerBucket = newFrequencies,
            )
            curBucketState = newBucketData
        } catch (e: Exception) {
            // The error is only logged. State from before the call is kept.
            platformLog("MireVikSDK: Kmp: AdCachingCore: checkAndUpdateItAdTypeMultipliersData: exception: $e")
        }
    }

    /**
     * Accepts exactly two parts split on "&". Empty input or any other part count gives the
     * default pair, and an unparsable half becomes 0.0, so "1.5&x" gives (1.5, 0.0).
     */
    private fun parseMultiplierString(s: String): AdCachingMultiplierPair {
        if (s.isEmpty()) return AdCachingMultiplierPair()
        val parts = s.split("&")
        if (parts.size != 2) return AdCachingMultiplierPair()
        val mult1 = parts[0].trim().toDoubleOrNull() ?: 0.0
        val mult2 = parts[1].trim().toDoubleOrNull() ?: 0.0
        return AdCachingMultiplierPair(mult1, mult2)
    }

    /**
     * Produces the same "m1&m2" shape that parseMultiplierString reads, with each value formatted
     * to two decimals. Used for tracker output and for the start multipliers after a reset.
     */
    private fun formatMultiplierPair(pair: AdCachingMultiplierPair): String =
        "${Util.formatDecimal(pair.mult1, 2)}&${Util.formatDecimal(pair.mult2, 2)}"

    /**
     * Per-bucket request budget: `floor(mult1 rounded to 2dp × 20 + 5)`,
     * capped at 50.
     */
    private fun computeNumRequestsForBucket(floorMultiplier1: Double): Int {
        // Rounding first keeps float noise from moving the result across an integer. For example,
        // 0.999999 becomes 1.0 and yields 25 instead of 24.
        val rounded = Math.rint(floorMultiplier1 * 100.0) / 100.0 // round to 2 decimals
        val linear = rounded * 20.0 + 5.0
        // Examples: mult1 0 gives 5, 2.0 gives 45, and 2.25 or more hits the cap of 50.
        val min = Math.min(50.0, Math.floor(linear)) // cap at 50, floor to an int
        return min.toInt()
    }

    // -------------------------------------------------------------------------
    // Ad events.
    // -------------------------------------------------------------------------
    internal fun onAdLoadResponse(
        adType: String,
        loadBucket: Int,
        isLoaded: Boolean,
        requestedFloor: Double,
        loadedCpm: Double
    ) {
        // Load tracking runs on every response once initialised, whether or not featureOn is set.
        if (!initDone) return
        // Tracking and destroying run in separate coroutines, so their order relative to each
        // other is not fixed.
        CoroutineManager.scopeFeatures.launch {
            trackAdLoadResponse(adType, isLoaded, loadBucket, requestedFloor, loadedCpm)
        }
        if (featureOn) {
            CoroutineManager.scopeFeatures.launch {
                destroyAdsAfterAdLoad(adType, isLoaded)
            }
        }
    }
    /**
     * Records a view request for the placement in the background. Ignored before initialise
     * completes.
     */
    internal fun onAdViewRequest(adPlacement: String) {
        if (!initDone) return
        CoroutineManager.scopeFeatures.launch { recordAdPlacementViewRequest(adPlacement) }
    }

    /**
     * Fans out up to three independent coroutines: a rewarded-video impression count for that
     * placement, view tracking, and an average CPM refresh.
     */
    internal fun onAdView(adType: String, adPlacement: String, loadBucket: Int, viewedCpm: Double) {
        if (!initDone) return

        if (adPlacement == "rewarded_video") {
            CoroutineManager.scopeFeatures.launch { countRvImpressionOnView() }
        }

        CoroutineManager.scopeFeatures.launch {
            trackAdView(adType, adPlacement, loadBucket, viewedCpm)
        }

        CoroutineManager.scopeFeatures.launch { refreshAvgCpmByPlacementCache() }
    }

    /**
     * Ad-view failure hook. No-op.
     */
    internal fun onAdViewFail(adType: String, adPlacement: String) {
    }

    /**
     * Interstitial placement close hook; only acts while the feature is on.
     */
    internal fun onAdClose(adType: String, adPlacement: String) {
        if (!initDone) return
        if (!featureOn) return
        // Only a close of the interstitial placement reaches the package-level onAdClose;
        // rewarded-video placement closes are ignored.
        if (adPlacement != "interstitial") return
        // Fully qualified so it reaches the package-level function instead of recursing into this
        // member.
        CoroutineManager.scopeFeatures.launch { com.mirevik.common.core.ads.adCaching.onAdClose() }
    }

    // Counts a rewarded-video placement impression and re-checks eligibility.
    internal fun incNumRvAdPlacementImpsInSession() {
        if (!initDone) return
        // The count is neither loaded nor persisted, so it starts at 0 in each process.
        numRvAdPlacementImpsInSession++
        checkEligibility()
    }

    // -------------------------------------------------------------------------
    // Tracking counter and per-bucket snapshot mutators.
    // -------------------------------------------------------------------------
    internal fun incItAdPlacementViewRequests() {
        // Each counter mutator copies the whole counters data class and swaps the volatile
        // reference. None of them checks initDone.
        curTrackingCounters = curTrackingCounters.copy(
            itAdPlacementViewRequests = curTrackingCounters.itAdPlacementViewRequests + 1,
        )
    }
    /**
     * Reported as the first value of tracker field s6.
     */
    internal fun incRvAdPlacementViewRequests() {
        curTrackingCounters = curTrackingCounters.copy(
            rvAdPlacementViewRequests = curTrackingCounters.rvAdPlacementViewRequests + 1,
        )
    }
    /**
     * Reported as the second value of tracker field s5.
     */
    internal fun incItAdTypeViewsInItAdPlacement() {
        curTrackingCounters = curTrackingCounters.copy(
            itAdTypeViewsInItAdPlacement = curTrackingCounters.itAdTypeViewsInItAdPlacement + 1,
        )
    }
    /**
     * Reported as the second value of tracker field s6.
     */
    internal fun incItAdTypeViewsInRvAdPlacement() {
        curTrackingCounters = curTrackingCounters.copy(
            itAdTypeViewsInRvAdPlacement = curTrackingCounters.itAdTypeViewsInRvAdPlacement + 1,
        )
    }
    /**
     * A successful load counts as both a request and a load, globally and in the bucket it was
     * loaded at. A loaded CPM below the requested floor is also counted: floor 2.0 and CPM 1.5
     * adds one to numLoadedCpmLessThanFloor.
     */
    internal fun incItAdTypeLoads(loadBucket: Int, requestedFloor: Double, loadedCpm: Double) {
        try {
            curTrackingCounters = curTrackingCounters.copy(
                itAdTypeRequests = curTrackingCounters.itAdTypeRequests + 1,
                itAdTypeLoads = curTrackingCounters.itAdTypeLoads + 1,
            )
            // The global counters are already bumped when the bucket has no snapshot; only the
            // per-bucket part is skipped.
            val snap = curBucketState[loadBucket] ?: return
            val isLoadedCpmLessThanFloor = loadedCpm < requestedFloor
            val updated = curBucketState.toMutableMap()
            updated[loadBucket] = snap.copy(
                numItAdTypeRequests = snap.numItAdTypeRequests + 1,
                numItAdTypeLoads = snap.numItAdTypeLoads + 1,
                itAdTypeRequestCpmsSum = snap.itAdTypeRequestCpmsSum + requestedFloor,
                itAdTypeRequestCpmsCount = snap.itAdTypeRequestCpmsCount + 1,
                itAdTypeLoadCpmsSum = snap.itAdTypeLoadCpmsSum + loadedCpm,
                itAdTypeLoadCpmsCount = snap.itAdTypeLoadCpmsCount + 1,
                numLoadedCpmLessThanFloor = snap.numLoadedCpmLessThanFloor + (if (isLoadedCpmLessThanFloor) 1 else 0),
            )
            curBucketState = updated
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: incItAdTypeLoads: exception: $e")
        }
    }
    /**
     * A failed load counts as a request and a fail. Its floor still enters the request-CPM sum, so
     * the request average covers every request while the load average covers loads only.
     */
    internal fun incItAdTypeLoadFails(loadBucket: Int, requestedFloor: Double) {
        try {
            curTrackingCounters = curTrackingCounters.copy(
                itAdTypeRequests = curTrackingCounters.itAdTypeRequests + 1,
                itAdTypeLoadFails = curTrackingCounters.itAdTypeLoadFails + 1,
            )
            // Without a snapshot for the bucket, only the global counters change.
            val snap = curBucketState[loadBucket] ?: return
            val updated = curBucketState.toMutableMap()
            updated[loadBucket] = snap.copy(
                numItAdTypeRequests = snap.numItAdTypeRequests + 1,
                itAdTypeRequestCpmsSum = snap.itAdTypeRequestCpmsSum + requestedFloor,
                itAdTypeRequestCpmsCount = snap.itAdTypeRequestCpmsCount + 1,
            )
            curBucketState = updated
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: incItAdTypeLoadFails: exception: $e")
        }
    }
    /**
     * A view is credited twice: to the bucket the ad was loaded at, and to the placement's current
     * bucket, which is recomputed from live loaded counts.
     */
    internal fun incItAdTypeViewsTotal(loadBucket: Int, viewedCpm: Double) {
        try {
            curTrackingCounters = curTrackingCounters.copy(
                itAdTypeViewsTotal = curTrackingCounters.itAdTypeViewsTotal + 1,
            )
            val updated = curBucketState.toMutableMap()
            val snap = updated[loadBucket]
            if (snap != null) {
                updated[loadBucket] = snap.copy(
                    numItAdTypeViews = snap.numItAdTypeViews + 1,
                    itAdTypeViewCpmsSum = snap.itAdTypeViewCpmsSum + viewedCpm,
                    itAdTypeViewCpmsCount = snap.itAdTypeViewCpmsCount + 1,
                )
            }
            // Example: an ad loaded at bucket 1 and viewed while 3 ads are loaded (maximum at
            // least 3) adds a view to bucket 1 and a current-bucket view to bucket 3. When both
            // are the same bucket, the second copy builds on the first, so neither update is lost.
            val curLoadBucket = itAdPlacementLoadBucket
            updated[curLoadBucket]?.let { curBucketSnap ->
                updated[curLoadBucket] = curBucketSnap.copy(
                    numItAdTypeViewsForCurLoadBucket = curBucketSnap.numItAdTypeViewsForCurLoadBucket + 1,
                    itAdTypeViewCpmsForCurLoadBucketSum = curBucketSnap.itAdTypeViewCpmsForCurLoadBucketSum + viewedCpm,
                    itAdTypeViewCpmsForCurLoadBucketCount = curBucketSnap.itAdTypeViewCpmsForCurLoadBucketCount + 1,
                )
            }
            curBucketState = updated
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: incItAdTypeViewsTotal: exception: $e")
        }
    }
    /**
     * Unlike the other counter mutators, this one checks initDone. The destroy paths in this
     * object record destroys only in bucket snapshots and do not call it.
     */
    internal fun incItAdTypeDestroys() {
        if (!initDone) return
        curTrackingCounters = curTrackingCounters.copy(
            itAdTypeDestroys = curTrackingCounters.itAdTypeDestroys + 1,
        )
    }
    internal fun incRvAdTypeViewsInItAdPlacement() {
        curTrackingCounters = curTrackingCounters.copy(
            rvAdTypeViewsInItAdPlacement = curTrackingCounters.rvAdTypeViewsInItAdPlacement + 1,
        )
    }
    internal fun incRvAdTypeViewsInRvAdPlacement() {
        curTrackingCounters = curTrackingCounters.copy(
            rvAdTypeViewsInRvAdPlacement = curTrackingCounters.rvAdTypeViewsInRvAdPlacement + 1,
        )
    }
    /**
     * Rewarded-video counterpart of incItAdTypeLoads. numLoadedCpmLessThanFloor is shared by both
     * ad types within a bucket.
     */
    internal fun incRvAdTypeLoads(loadBucket: Int, requestedFloor: Double, loadedCpm: Double) {
        try {
            curTrackingCounters = curTrackingCounters.copy(
                rvAdTypeRequests = curTrackingCounters.rvAdTypeRequests + 1,
                rvAdTypeLoads = curTrackingCounters.rvAdTypeLoads + 1,
            )
            val snap = curBucketState[loadBucket] ?: return
            val isLoadedCpmLessThanFloor = loadedCpm < requestedFloor
            val updated = curBucketState.toMutableMap()
            updated[loadBucket] = snap.copy(
                numRvAdTypeRequests = snap.numRvAdTypeRequests + 1,
                numRvAdTypeLoads = snap.numRvAdTypeLoads + 1,
                rvAdTypeRequestCpmsSum = snap.rvAdTypeRequestCpmsSum + requestedFloor,
                rvAdTypeRequestCpmsCount = snap.rvAdTypeRequestCpmsCount + 1,
                rvAdTypeLoadCpmsSum = snap.rvAdTypeLoadCpmsSum + loadedCpm,
                rvAdTypeLoadCpmsCount = snap.rvAdTypeLoadCpmsCount + 1,
                numLoadedCpmLessThanFloor = snap.numLoadedCpmLessThanFloor + (if (isLoadedCpmLessThanFloor) 1 else 0),
            )
            curBucketState = updated
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: incRvAdTypeLoads: exception: $e")
        }
    }
    /**
     * Rewarded-video counterpart of incItAdTypeLoadFails: a request and a fail, plus the floor in
     * the request-CPM sum.
     */
    internal fun incRvAdTypeLoadFails(loadBucket: Int, requestedFloor: Double) {
        try {
            curTrackingCounters = curTrackingCounters.copy(
                rvAdTypeRequests = curTrackingCounters.rvAdTypeRequests + 1,
                rvAdTypeLoadFails = curTrackingCounters.rvAdTypeLoadFails + 1,
            )
            val snap = curBucketState[loadBucket] ?: return
            val updated = curBucketState.toMutableMap()
            updated[loadBucket] = snap.copy(
                numRvAdTypeRequests = snap.numRvAdTypeRequests + 1,
                rvAdTypeRequestCpmsSum = snap.rvAdTypeRequestCpmsSum + requestedFloor,
                rvAdTypeRequestCpmsCount = snap.rvAdTypeRequestCpmsCount + 1,
            )
            curBucketState = updated
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: incRvAdTypeLoadFails: exception: $e")
        }
    }
    /**
     * Rewarded-video counterpart of incItAdTypeViewsTotal. The current bucket is still the
     * interstitial placement's bucket, so rewarded views are credited there too.
     */
    internal fun incRvAdTypeViewsTotal(loadBucket: Int, viewedCpm: Double) {
        try {
            curTrackingCounters = curTrackingCounters.copy(
                rvAdTypeViewsTotal = curTrackingCounters.rvAdTypeViewsTotal + 1,
            )
            val updated = curBucketState.toMutableMap()
            val snap = updated[loadBucket]
            if (snap != null) {
                updated[loadBucket] = snap.copy(
                    numRvAdTypeViews = snap.numRvAdTypeViews + 1,
                    rvAdTypeViewCpmsSum = snap.rvAdTypeViewCpmsSum + viewedCpm,
                    rvAdTypeViewCpmsCount = snap.rvAdTypeViewCpmsCount + 1,
                )
            }
            // Reads 0 while the feature is off, so current-bucket view stats then go to bucket 0.
            val curLoadBucket = itAdPlacementLoadBucket
            updated[curLoadBucket]?.let { curBucketSnap ->
                updated[curLoadBucket] = curBucketSnap.copy(
                    numRvAdTypeViewsForCurLoadBucket = curBucketSnap.numRvAdTypeViewsForCurLoadBucket + 1,
                    rvAdTypeViewCpmsForCurLoadBucketSum = curBucketSnap.rvAdTypeViewCpmsForCurLoadBucketSum + viewedCpm,
                    rvAdTypeViewCpmsForCurLoadBucketCount = curBucketSnap.rvAdTypeViewCpmsForCurLoadBucketCount + 1,
                )
            }
            curBucketState = updated
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: incRvAdTypeViewsTotal: exception: $e")
        }
    }
    /**
     * Guarded by initDone, like incItAdTypeDestroys.
     */
    internal fun incRvAdTypeDestroys() {
        if (!initDone) return
        curTrackingCounters = curTrackingCounters.copy(
            rvAdTypeDestroys = curTrackingCounters.rvAdTypeDestroys + 1,
        )
    }

    // it_ad_type served from IT placement.
    internal val adCachingIsItAdTypeOnForItPlacement: Boolean get() = featureOn && isItAdTypeOnForItPlacement
    // rv_ad_type served from IT placement.
    internal val adCachingIsRvAdTypeOnForItPlacement: Boolean get() = featureOn && isRvAdTypeOnForItPlacement
    /**
     * True only when the feature and both type flags are on. This is the case in which
     * rewarded-video floor queries return a time of 2.
     */
    internal val adCachingIsItAndRvAdTypeOnForItPlacement: Boolean get() = featureOn && isItAdTypeOnForItPlacement && isRvAdTypeOnForItPlacement

    // RV CPM multiplier (only meaningful when RV is on).
    internal val adCachingRvAdTypeMultiplierForItPlacement: Double get() =
        if (featureOn && isRvAdTypeOnForItPlacement) AdCachingRuntime.rvAdTypeInItPlacementCpmMultiplier else 1.0

    // Current it_ad_type floor multipliers, set by getFloorAndTimeToRequestForItAdType.
    internal val adCachingItAdTypeFloorMultiplier1: Double get() = itAdTypeCurFloorMultiplier1
    internal val adCachingItAdTypeFloorMultiplier2: Double get() = itAdTypeCurFloorMultiplier2

    /**
     * One less than the allowed loaded-ads maximum, or 0 before initialise completes. A maximum of
     * 4 gives 3.
     */
    internal val maxAdUnitCountForItAdType: Int get() {
        if (!initDone) return 0
        return AdCachingRuntime.maxLoadedAdsAllowedForItAdPlacement - 1
    }

    /**
     * Loaded ads available to the interstitial placement: interstitial ads,
     * plus rewarded-video ads when those are on for the placement.
     */
    internal val numAdsLoadedForItPlacement: Int get() {
        // Queried live from the bridge on every read, so the count (and the bucket built on it)
        // can change between two reads within one call.
        val numIt = adsBridgeGetNumAdsLoadedForItAdType()
        return if (adCachingIsRvAdTypeOnForItPlacement)
            numIt + adsBridgeGetNumAdsLoadedForRvAdType() else numIt
    }

    /**
     * Current load bucket of the interstitial placement. Returns 0 when the
     * feature is off; otherwise `min(numAdsLoadedForItPlacement, maxLoadedAdsAllowedForItAdPlacement)`.
     */
    internal val itAdPlacementLoadBucket: Int get() {
        // With the feature off, every caller sees bucket 0.
        if (!featureOn) return 0
        val curLoaded = numAdsLoadedForItPlacement
        val maxAllowed = AdCachingRuntime.maxLoadedAdsAllowedForItAdPlacement
        // Example: 5 loaded with a maximum of 3 gives 3, and 2 loaded gives 2. Buckets therefore
        // range from 0 to the maximum inclusive.
        return if (curLoaded < maxAllowed) curLoaded else maxAllowed
    }

    /**
     * Whether to run the destroy logic after an ad load: the ad type is on for
     * the interstitial placement, the destroy trigger is 1 and enough ads are
     * loaded.
     */
    internal fun shouldTriggerDestroyLogicPostAdLoad(adType: String): Boolean {
        if (!initDone) return false
        if (!featureOn) return false
        // The ad type that just loaded must itself be enabled for the interstitial placement. Any
        // other type string never triggers.
        val actualMediationPlacement: Boolean = when (adType) {
            "interstitial" -> adCachingIsItAdTypeOnForItPlacement
            "rewarded_video" -> adCachingIsRvAdTypeOnForItPlacement
            else -> false
        }
        if (!actualMediationPlacement) return false
        // Trigger value 1 selects the post-load path; shouldTriggerDestroyLogicPostAdClose checks
        // for 0.
        if (AdCachingRuntime.destroyLogicTrigger != 1) return false
        // Example: with a minimum of 3, the logic runs once the combined loaded count
        // (interstitial, plus rewarded video when on) reaches 3.
        return (numAdsLoadedForItPlacement >= AdCachingRuntime.destroyLogicOnLoadMinAdsLoaded)
    }

    /**
     * Whether to run the destroy logic after an ad close: the destroy trigger
     * is 0.
     */
    internal fun shouldTriggerDestroyLogicPostAdClose(): Boolean {
        if (!initDone) return false
        if (!featureOn) return false
        // Any trigger value other than 0 disables the post-close path.
        return AdCachingRuntime.destroyLogicTrigger == 0
    }

    /**
     * Decrement the pending request count of [loadBucket] by 1 (not below 0).
     */
    internal fun updateItAdTypeRequestDataOnLoadBucket(loadBucket: Int) {
        // Outside a running feature, the budget is left untouched.
        if (initDone && featureOn) {
            val requests = curFloorState.itAdTypeNumRequestsOnLoadBucket.toMutableMap()
            val pending = requests[loadBucket]
            // A missing bucket, or a budget already at 0, is ignored, so the count never goes
            // negative. Reaching 0 is what lets getRollingFillRateForItAdType produce a fill rate.
            if (pending != null && pending > 0) {
                requests[loadBucket] = pending - 1
                curFloorState = curFloorState.copy(itAdTypeNumRequestsOnLoadBucket = requests)
            }
        }
    }

    /**
     * Result of a floor query. Floor -1.0 means no floor. timeSec is the time to request.
     * retryAttempt can come back reset to 0 from the interstitial path. floorSent is true exactly
     * when that path produced a floor other than -1.0.
     */
    data class FloorAndTime(val floor: Double, val timeSec: Int, val retryAttempt: Int,
                            val floorMult1: Double, val floorMult2: Double, val floorSent: Boolean)

    internal fun onAdRequest(adType: String, loadBucket: Int, floor: Double) {
    }

    /**
     * Ad-unit creation hook. No-op.
     */
    internal fun onAdUnitCreation(adUnitName: String, adType: String) {
    }

    /**
     * Floor and time to request for an ad type.
     *
     * |-------------------|---------------------------------------------|
     * | adType            | Decision path                               |
     * |-------------------|---------------------------------------------|
     * | "interstitial"    | getFloorAndTimeToRequestForItAdType         |
     * | "rewarded_video"  | time 2 if it+rv both on for it placement    |
     * | other             | no floor, no wait                           |
     * |-------------------|---------------------------------------------|
     *
     * When the feature is not running the no-floor result `(-1.0, 0, retryAttempt)`
     * is returned.
     */
    internal suspend fun getFloorAndTimeToRequestForAdType(
        adType: String,
        retryAttempt: Int,
        actionCall: String,
    ): FloorAndTime {
        // Before initialise or with the feature off, every ad type gets no floor and a time of 0,
        // echoing the caller's retryAttempt.
        if (!initDone) return FloorAndTime(-1.0, 0, retryAttempt, 0.0, 0.0, false)
        if (!featureOn) return FloorAndTime(-1.0, 0, retryAttempt, 0.0, 0.0, false)
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getFloorAndTimeToRequestForAdType: $adType retry=$retryAttempt")

        when (adType) {
            "interstitial" -> {
                // An interstitial request gets no floor unless interstitial ads are on for the
                // placement.
                if (!adCachingIsItAdTypeOnForItPlacement) return FloorAndTime(-1.0, 0, retryAttempt, 0.0, 0.0, false)
                return getFloorAndTimeToRequestForItAdType(retryAttempt, actionCall)
            }
            "rewarded_video" -> {
                if (adCachingIsItAndRvAdTypeOnForItPlacement) {
                    // A rewarded-video request gets time 2 only when both types share the
                    // interstitial placement. It never gets a floor.
                    return FloorAndTime(-1.0, 2, retryAttempt, 0.0, 0.0, false)
                }
                return FloorAndTime(-1.0, 0, retryAttempt, 0.0, 0.0, false)
            }
            else -> return FloorAndTime(-1.0, 0, retryAttempt, 0.0, 0.0, false)
        }
    }

    /**
     * Interstitial path — adjust the bucket's multipliers by the rolling fill
     * rate, compute the CPM floor, then the time to request from the bucket's
     * min/max with exponential backoff on retries. Past the bucket's reload
     * cap the floor is 0.
     */
    private suspend fun getFloorAndTimeToRequestForItAdType(
        retryAttemptIn: Int,
        actionCall: String,
    ): FloorAndTime {
        // A copy, so the low-fill-rate branch can reset it to 0 and return the reset value to the
        // caller.
        var retryAttempt = retryAttemptIn
        var floor = -1.0
        var timeToRequest = 0
        // Reset multiplier state for this request.
        itAdTypeCurFloorMultiplier1 = 0.0
        itAdTypeCurFloorMultiplier2 = 0.0
        try {
            // The live load bucket selects which multipliers, time entry and reload cap apply.
            var currentLoadedAssets = itAdPlacementLoadBucket
            val currentBucketMultipliers = curFloorState.itAdTypeCurMultipliersOnLoadBucket.toMutableMap()
            // When the bucket index meets or exceeds the number of multiplier buckets, the highest
            // bucket is used. With no buckets at all, the lookup below finds nothing and the
            // result stays no floor.
            if (currentLoadedAssets >= currentBucketMultipliers.size) {
                if (currentBucketMultipliers.isNotEmpty()) {
                    // Out-of-range bucket: use the highest available one.
                    currentLoadedAssets = currentBucketMultipliers.size - 1
                }
            }
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getFloorAndTimeToRequestForItAdType: bucket=$currentLoadedAssets")
            val multiplierPair = currentBucketMultipliers[currentLoadedAssets]
            // Both a multiplier pair and a time entry for the bucket are required. Otherwise floor
            // stays -1.0 and time stays 0.
            val dataTime = if (multiplierPair != null) {
                AdCachingRuntime.timeToLoadPerBucket.getOrNull(currentLoadedAssets)
            } else null
            if (multiplierPair != null && dataTime != null) {
                var mult1 = multiplierPair.mult1
                var mult2 = multiplierPair.mult2
                // Returns -1.0 while the bucket's request budget is not used up, in which case the
                // multipliers are not adjusted.
                val fillRate = getRollingFillRateForItAdType(currentLoadedAssets, mult1)
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getFloorAndTimeToRequestForItAdType: rfr=$fillRate")
                // Edits go into copies that are written back after the branch even when nothing
                // changed.
                val curLoadBucketRequests = curFloorState.itAdTypeNumRequestsOnLoadBucket.toMutableMap()
                val curLoadBucketData = curBucketState.toMutableMap()
                val curLoadBucketMultiplierFrequency = curTrackingCounters.numMultipliersChangedPerBucket.toMutableMap()
                if (fillRate != -1.0) {
                    val fillRateMinPerBucket = AdCachingRuntime.fillRateMinPerBucket
                    val fillRateMaxPerBucket = AdCachingRuntime.fillRateMaxPerBucket
                    val floorAdjDecPerBucket = AdCachingRuntime.floorAdjDecPerBucket
                    val floorAdjIncPerBucket = AdCachingRuntime.floorAdjIncPerBucket
                    // All four per-bucket lists must cover the bucket. A shorter list skips
                    // adjustment, and the budget is not reset either.
                    if (currentLoadedAssets < fillRateMinPerBucket.size &&
                        currentLoadedAssets < floorAdjDecPerBucket.size &&
                        currentLoadedAssets < fillRateMaxPerBucket.size &&
                        currentLoadedAssets < floorAdjIncPerBucket.size) {
                        val fillRateMin = fillRateMinPerBucket[currentLoadedAssets]
                        val fillRateMax = fillRateMaxPerBucket[currentLoadedAssets]
                        // Example: fill rate 0.3 with minimum 0.5 and decrease factor 0.9 turns
                        // multipliers (1.2, 1.0) into (1.08, 0.9) and sets a budget of
                        // floor(1.08*20+5) = 26.
                        if (fillRate < fillRateMin) {
                            mult1 *= floorAdjDecPerBucket[currentLoadedAssets]
                            mult2 *= floorAdjDecPerBucket[currentLoadedAssets]
                            // A low fill rate restarts the backoff, so this request waits the
                            // minimum time.
                            retryAttempt = 0
                            currentBucketMultipliers[currentLoadedAssets] = AdCachingMultiplierPair(mult1, mult2)
                            curLoadBucketData[currentLoadedAssets]?.let { snap ->
                                curLoadBucketData[currentLoadedAssets] = snap.copy(
                                    itAdTypeNumMultipliersDecrease = snap.itAdTypeNumMultipliersDecrease + 1,
                                )
                            }
                            // A fresh budget means the fill rate is not evaluated again until
                            // updateItAdTypeRequestDataOnLoadBucket has counted it down to 0.
                            curLoadBucketRequests[currentLoadedAssets] = computeNumRequestsForBucket(mult1)
                            curLoadBucketMultiplierFrequency[currentLoadedAssets] =
                                (curLoadBucketMultiplierFrequency[currentLoadedAssets] ?: 0) + 1
                            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getFloorAndTimeToRequestForItAdType: rfr<min: m1=$mult1 m2=$mult2")
                        } else if (fillRate > fillRateMax) {
                            mult1 *= floorAdjIncPerBucket[currentLoadedAssets]
                            mult2 *= floorAdjIncPerBucket[currentLoadedAssets]
                            currentBucketMultipliers[currentLoadedAssets] = AdCachingMultiplierPair(mult1, mult2)
                            curLoadBucketData[currentLoadedAssets]?.let { snap ->
                                curLoadBucketData[currentLoadedAssets] = snap.copy(
                                    itAdTypeNumMultipliersIncrease = snap.itAdTypeNumMultipliersIncrease + 1,
                                )
                            }
                            curLoadBucketRequests[currentLoadedAssets] = computeNumRequestsForBucket(mult1)
                            curLoadBucketMultiplierFrequency[currentLoadedAssets] =
                                (curLoadBucketMultiplierFrequency[currentLoadedAssets] ?: 0) + 1
                            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getFloorAndTimeToRequestForItAdType: rfr>max: m1=$mult1 m2=$mult2")
                        } else {
                            // Fill rate in range: only reset the request budget.
                            curLoadBucketRequests[currentLoadedAssets] = computeNumRequestsForBucket(mult1)
                        }
                    }
                }
                // The adjusted multipliers and budgets stay in memory for the next request on this
                // bucket and reach disk on the next save.
                curFloorState = curFloorState.copy(
                    itAdTypeCurMultipliersOnLoadBucket = currentBucketMultipliers,
                    itAdTypeNumRequestsOnLoadBucket = curLoadBucketRequests,
                )
                curBucketState = curLoadBucketData
                curTrackingCounters =
                    curTrackingCounters.copy(numMultipliersChangedPerBucket = curLoadBucketMultiplierFrequency)
                val avgCpm = readAvgCpmForPlacement("interstitial")
                val maxLoadedCpm = adsBridgeGetMaxLoadedCpmForItPlacement()
                var cpm = avgCpm * mult1
                // Example: average CPM 10 with mult1 1.2 gives 12. If the best loaded ad has CPM 8
                // and mult2 is 1.1, the floor becomes min(12, 8.8) = 8.8. A max loaded CPM of 0.0
                // skips this second bound.
                if (maxLoadedCpm != 0.0) cpm = Math.min(avgCpm * mult1, maxLoadedCpm * mult2)
                floor = cpm
                // Stored so adCachingItAdTypeFloorMultiplier1 and 2 report the multipliers behind
                // this floor.
                itAdTypeCurFloorMultiplier1 = mult1
                itAdTypeCurFloorMultiplier2 = mult2
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getFloorAndTimeToRequestForItAdType: floor=$floor avg=$avgCpm maxLoaded=$maxLoadedCpm")
                // Time-to-request curve with exponential backoff.
                val reloadTimeArray = dataTime.split("&")
                var minRequestTime = 0
                var maxRequestTime = 0
                // Time entries have the form "min&max". Any other shape leaves both at 0, which
                // makes the time 0.
                if (reloadTimeArray.size == 2) {
                    minRequestTime = reloadTimeArray[0].trim().toIntOrNull() ?: 0
                    maxRequestTime = reloadTimeArray[1].trim().toIntOrNull() ?: 0
                }
                // Example: min 5, max 60. Retries 0, 1, 2, 3, 4 give 5, 10, 20, 40 and 60
                // (capped).
                timeToRequest = Math.min(minRequestTime * Math.pow(2.0, retryAttempt.toDouble()), maxRequestTime.toDouble()).toInt()
                // After a load failure the exponent is one lower, so retry 3 waits 20 instead of
                // 40 in the example above. Retry 0 is not lowered.
                if (actionCall == "ad_load_fail") {
                    val nd = if (retryAttempt > 0) retryAttempt - 1 else retryAttempt
                    timeToRequest = Math.min(minRequestTime * Math.pow(2.0, nd.toDouble()), maxRequestTime.toDouble()).toInt()
                }
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getFloorAndTimeToRequestForItAdType: time=$timeToRequest min=$minRequestTime max=$maxRequestTime retry=$retryAttempt")
                val reloadCapArray = AdCachingRuntime.reloadCapPerBucket
                // A bucket without a cap reads as -1, which disables the cap check.
                val reloadCap = reloadCapArray.getOrNull(currentLoadedAssets) ?: -1
                // Past the cap, the floor drops to 0.0 and the backoff restarts from the cap. With
                // cap 2 and min 5, retry 3 waits 5 and retry 4 waits 10; this replaces the
                // load-failure adjustment.
                if (reloadCap >= 0 && reloadCap < retryAttempt) {
                    floor = 0.0
                    timeToRequest = Math.min(minRequestTime * Math.pow(2.0, (retryAttempt - reloadCap - 1).toDouble()), maxRequestTime.toDouble()).toInt()
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getFloorAndTimeToRequestForItAdType: reload cap hit: retry=$retryAttempt cap=$reloadCap")
                }
            }
        } catch (e: Exception) {
            // On an exception, whatever values were reached are returned. A throw before the floor
            // is set leaves floor -1.0.
            platformLog("MireVikSDK: Kmp: AdCachingCore: getFloorAndTimeToRequestForItAdType: exception: $e")
        }
        // A floor of 0.0 set by the reload cap still counts as sent.
        val floorSentFlag = floor != -1.0
        return FloorAndTime(floor, timeToRequest, retryAttempt,
            itAdTypeCurFloorMultiplier1, itAdTypeCurFloorMultiplier2, floorSentFlag)
    }

    /**
     * Weighted fill rate of the bucket over the last 5 DAU days with
     * exponentially decaying weights. Returns -1 while the bucket still has
     * pending requests or when no request data exists.
     */
    private suspend fun getRollingFillRateForItAdType(loadedAssets: Int, floorMultiplier1: Double): Double {
        try {
            val requests = curFloorState.itAdTypeNumRequestsOnLoadBucket
            // No budgets at all means there is nothing to judge a fill rate against.
            if (requests.isEmpty()) return -1.0
            // An out-of-range bucket is clamped to the last index, matching the caller.
            val clamped = if (loadedAssets >= requests.size) requests.size - 1 else loadedAssets
            val out = requests[clamped] ?: return -1.0
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getRollingFillRateForItAdType: pending=$out bucket=$clamped")
            // Only a spent budget of 0 allows evaluation. Any pending request returns -1.0, and
            // the caller then leaves the multipliers alone.
            if (out > 0) return -1.0
            val weights = ArrayList<Double>()
            val fillRates = ArrayList<Double>()
            var weightSum = 0.0
            // The request count passed to the reader is recomputed from the current mult1 rather
            // than taken from the stored budget.
            val numRequests = computeNumRequestsForBucket(floorMultiplier1)
            for (i in 1..5) {
                // Day i has weight e^(-(i-1)*decay). With decay 0.5 the weights are 1, 0.61, 0.37,
                // 0.22 and 0.14, and any weight under 0.05 becomes 0.
                val decay = Math.exp((i - 1) * -AdCachingRuntime.exponentialDecayFactor)
                val w = if (decay < 0.05) 0.0 else decay
                val dauNum = i
                // The day offset runs from 0 to 4. A reader result of -1.0 means no data for that
                // day.
                var fillRate = AdCachingHistoricReader.getFillRateForAdTypeAndAdLoadBucket(
                    "interstitial", clamped, dauNum - 1, numRequests,
                )
                var thisW = w
                // A day without data contributes neither weight nor fill rate.
                if (fillRate == -1.0) {
                    thisW = 0.0
                    fillRate = 0.0
                }
                weightSum += thisW
                weights.add(thisW)
                fillRates.add(fillRate)
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: getRollingFillRateForItAdType: i=$i w=$thisW f=$fillRate")
            }
            // Day 1 always has weight 1 when it has data, so a zero sum means day 1 had none. The
            // uniform weights then average all five stored rates, with days lacking data counted
            // as 0.0.
            if (weightSum == 0.0) {
                for (idx in weights.indices) weights[idx] = 1.0
                weightSum = 5.0
            }
            var numerator = 0.0
            // Example: weights 1 and 0.61 with rates 0.8 and 0.6, other days missing: (0.8 +
            // 0.366) / 1.61 ≈ 0.72.
            for (i in 0 until 5) numerator += weights[i] * fillRates[i]
            return numerator / weightSum
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: getRollingFillRateForItAdType: exception: $e")
            // The -1.0 on failure makes the caller skip adjustment, as it does for a pending
            // budget.
            return -1.0
        }
    }

    // -------------------------------------------------------------------------
    // Periodic updates.
    // -------------------------------------------------------------------------
    internal fun performPeriodicUpdates(curTimestamp: Long) {
        // Nothing periodic runs before initialise completes, and the update itself runs
        // asynchronously on the features scope.
        if (!initDone) return
        CoroutineManager.scopeFeatures.launch { runPeriodicUpdates(curTimestamp) }
    }

    /**
     * Reset the per-load-bucket snapshots. Each bucket keeps only its current
     * multipliers as the new start multipliers.
     */
    internal fun resetLoadBucketDataForItAdPlacement() {
        try {
            // Only buckets that already have snapshots are rebuilt. All their counters, CPM sums
            // and change counts return to defaults.
            val rebuilt = mutableMapOf<Int, AdCachingBucketSnapshot>()
            val setCpms = curFloorState.itAdTypeCurMultipliersOnLoadBucket
            for ((bucketId, _) in curBucketState) {
                // The bucket's current multipliers, formatted to two decimals, become its new
                // start string. A bucket with no current pair gets an empty string.
                val setCpmStr = setCpms[bucketId]?.let { formatMultiplierPair(it) }.orEmpty()
                rebuilt[bucketId] = AdCachingBucketSnapshot(itAdTypeStartMultipliers = setCpmStr)
            }
            curBucketState = rebuilt
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: resetLoadBucketDataForItAdPlacement: exception: $e")
        }
    }

    // -------------------------------------------------------------------------
    // Tracker payload.
    // -------------------------------------------------------------------------
    /**
     * Build the Ad Caching status tracker payload.
     */
    internal fun buildTrackerSharedForEmit(): TrackerShared {
        // Every field is a string built from the current in-memory state. Nothing is reset or
        // persisted here.
        val out = TrackerShared()
        out.parent = "feature"
        out.s1 = "ad_caching"
        out.s2 = "ad_caching_status"
        out.s3 = ExperimentManager.getChosenVariant("ads_ab_infra_it").toString()
        // Interstitial flag first, then the rewarded-video flag, so both on reads "true_true".
        out.s4 = "${isItAdTypeOnForItPlacement}_$isRvAdTypeOnForItPlacement"

        // Placement-level view requests and views per ad type.
        out.s5 = "${curTrackingCounters.itAdPlacementViewRequests}_" +
            "${curTrackingCounters.itAdTypeViewsInItAdPlacement}_" +
            "${curTrackingCounters.rvAdTypeViewsInItAdPlacement}"
        // Same order as s5: view requests, then interstitial views, then rewarded-video views, for
        // the rewarded-video placement.
        out.s6 = "${curTrackingCounters.rvAdPlacementViewRequests}_" +
            "${curTrackingCounters.itAdTypeViewsInRvAdPlacement}_" +
            "${curTrackingCounters.rvAdTypeViewsInRvAdPlacement}"

        // Ad-type lifecycle: requests_loads_loadFails_views_destroys.
        out.s7 = "${curTrackingCounters.itAdTypeRequests}_" +
            "${curTrackingCounters.itAdTypeLoads}_" +
            "${curTrackingCounters.itAdTypeLoadFails}_" +
            "${curTrackingCounters.itAdTypeViewsTotal}_" +
            "${curTrackingCounters.itAdTypeDestroys}"
        // Same five lifecycle values as s7, for rewarded-video ads.
        out.s8 = "${curTrackingCounters.rvAdTypeRequests}_" +
            "${curTrackingCounters.rvAdTypeLoads}_" +
            "${curTrackingCounters.rvAdTypeLoadFails}_" +
            "${curTrackingCounters.rvAdTypeViewsTotal}_" +
            "${curTrackingCounters.rvAdTypeDestroys}"

        // Number of successful initialise runs, accumulated across launches through persistence.
        out.s9 = "${curTrackingCounters.numHardLaunchesDone}"
        // Entries take the form bucket_count joined by "&", so {0=2, 1=0} gives "0_2&1_0". Entry
        // order follows the map's iteration order.
        out.s10 = hashMapToString(curTrackingCounters.numMultipliersChangedPerBucket, "&", "_")

        // Per-bucket counters, `@`-joined within a bucket and `_`-joined
        // across buckets 0..maxLoadedAdsAllowedForItAdPlacement.
        val reqDataStr = StringBuilder()
        val multiStateStr = StringBuilder()
        val rvRequests = StringBuilder()

        // Buckets 0 through the maximum inclusive are walked. A bucket without a snapshot is
        // skipped entirely, so positions in s11 to s13 do not match bucket numbers when there are
        // gaps.
        val maxBucket = AdCachingRuntime.maxLoadedAdsAllowedForItAdPlacement
        val setMultipliers = curFloorState.itAdTypeCurMultipliersOnLoadBucket
        for (fb in 0..maxBucket) {
            val bSnap = curBucketState[fb]
            if (bSnap != null) {
                // A bucket entry such as "12@10@7@3@1" lists requests, loads, views,
                // current-bucket views and destroys.
                reqDataStr.append(bSnap.numItAdTypeRequests).append("@")
                    .append(bSnap.numItAdTypeLoads).append("@")
                    .append(bSnap.numItAdTypeViews).append("@")
                    .append(bSnap.numItAdTypeViewsForCurLoadBucket).append("@")
                    .append(bSnap.numItAdTypeDestroys).append("_")
                rvRequests.append(bSnap.numRvAdTypeRequests).append("@")
                    .append(bSnap.numRvAdTypeLoads).append("@")
                    .append(bSnap.numRvAdTypeViews).append("@")
                    .append(bSnap.numRvAdTypeViewsForCurLoadBucket).append("@")
                    .append(bSnap.numRvAdTypeDestroys).append("_")
                // Multiplier state: start@current@decreases@increases, only
                // for buckets with current multipliers.
                val curSetMultipliers = setMultipliers[fb]
                // s13 can list fewer buckets than s11 and s12, because it needs both a snapshot
                // and a current multiplier pair.
                if (curSetMultipliers != null) {
                    multiStateStr.append(bSnap.itAdTypeStartMultipliers).append("@")
                        .append(formatMultiplierPair(curSetMultipliers)).append("@")
                        .append(bSnap.itAdTypeNumMultipliersDecrease).append("@")
                        .append(bSnap.itAdTypeNumMultipliersIncrease).append("_")
                }
            }
        }
        // Each builder ends every entry with "_", so stripping one character gives a clean list,
        // or "" when no bucket had a snapshot.
        out.s11 = stripTrailingUnderscore(reqDataStr)
        out.s12 = stripTrailingUnderscore(rvRequests)
        out.s13 = stripTrailingUnderscore(multiStateStr)
        // rv-in-it-placement config.
        out.s14 = "${AdCachingRuntime.rvAdTypeInItPlacementMinCohort}_" +
            "${AdCachingRuntime.rvAdTypeInItPlacementMaxAvgRvPlacementImps}_" +
            "${AdCachingRuntime.rvAdTypeInItPlacementMinRvPlacementImpsInSession}_" +
            "${AdCachingRuntime.rvAdTypeInItPlacementMaxRvItRatio}_" +
            "${AdCachingRuntime.rvAdTypeInItPlacementCpmMultiplier}"

        out.s15 = doubleListToString(AdCachingRuntime.fillRateMinPerBucket, "_")
        out.s16 = doubleListToString(AdCachingRuntime.fillRateMaxPerBucket, "_")
        val reloadTimeMinStr = StringBuilder()
        val reloadTimeMaxStr = StringBuilder()
        // Only well-formed "min&max" entries are included, so s17 and s18 can be shorter than the
        // configured time list.
        for (ti in 0 until AdCachingRuntime.timeToLoadPerBucket.size) {
            val t = AdCachingRuntime.timeToLoadPerBucket[ti]
            if (!t.isEmpty()) {
                val pair = t.split("&")
                if (pair.size == 2) {
                    reloadTimeMinStr.append(pair[0]).append("_")
                    reloadTimeMaxStr.append(pair[1]).append("_")
                }
            }
        }
        out.s17 = stripTrailingUnderscore(reloadTimeMinStr)
        out.s18 = stripTrailingUnderscore(reloadTimeMaxStr)

        out.s19 = doubleListToString(AdCachingRuntime.floorAdjDecPerBucket, "_")
        out.s20 = doubleListToString(AdCachingRuntime.floorAdjIncPerBucket, "_")
        out.s21 = intListToString(AdCachingRuntime.reloadCapPerBucket, "_")
        out.s22 = "${AdCachingRuntime.exponentialDecayFactor}"

        // Per-bucket average CPMs (request@load@view@viewForCurLoadBucket@destroy)
        // and loaded-below-floor counts.
        val itCpmStatsStr = StringBuilder()
        val rvCpmStatsStr = StringBuilder()
        val numLoadedCpmLessThanFloorStr = StringBuilder()
        for (fb in 0..maxBucket) {
            val bSnap = curBucketState[fb]
            if (bSnap != null) {
                // Averages come from the sums and counts kept by the inc* and destroy paths. A
                // request sum of 15.0 over 6 requests gives 2.5, formatted to three decimals, and
                // a zero count prints "0".
                itCpmStatsStr.append(avgOrZero(bSnap.itAdTypeRequestCpmsSum, bSnap.itAdTypeRequestCpmsCount)).append("@")
                    .append(avgOrZero(bSnap.itAdTypeLoadCpmsSum, bSnap.itAdTypeLoadCpmsCount)).append("@")
                    .append(avgOrZero(bSnap.itAdTypeViewCpmsSum, bSnap.itAdTypeViewCpmsCount)).append("@")
                    .append(avgOrZero(bSnap.itAdTypeViewCpmsForCurLoadBucketSum, bSnap.itAdTypeViewCpmsForCurLoadBucketCount)).append("@")
                    .append(avgOrZero(bSnap.itAdTypeDestroyCpmsSum, bSnap.itAdTypeDestroyCpmsCount)).append("_")
                rvCpmStatsStr.append(avgOrZero(bSnap.rvAdTypeRequestCpmsSum, bSnap.rvAdTypeRequestCpmsCount)).append("@")
                    .append(avgOrZero(bSnap.rvAdTypeLoadCpmsSum, bSnap.rvAdTypeLoadCpmsCount)).append("@")
                    .append(avgOrZero(bSnap.rvAdTypeViewCpmsSum, bSnap.rvAdTypeViewCpmsCount)).append("@")
                    .append(avgOrZero(bSnap.rvAdTypeViewCpmsForCurLoadBucketSum, bSnap.rvAdTypeViewCpmsForCurLoadBucketCount)).append("@")
                    .append(avgOrZero(bSnap.rvAdTypeDestroyCpmsSum, bSnap.rvAdTypeDestroyCpmsCount)).append("_")
                // Counts both ad types together, since the load mutators share this field.
                numLoadedCpmLessThanFloorStr.append(bSnap.numLoadedCpmLessThanFloor).append("_")
            }
        }
        out.s23 = stripTrailingUnderscore(itCpmStatsStr)
        out.s24 = stripTrailingUnderscore(rvCpmStatsStr)
        out.s25 = stripTrailingUnderscore(numLoadedCpmLessThanFloorStr)

        // Destroy config.
        out.s26 = "${AdCachingRuntime.itAdTypeDestroyMultiplier}_" +
            "${AdCachingRuntime.rvAdTypeDestroyMultiplier}"
        // These are the per-type minimum loaded counts that checkAndDestroyAdsForItAdPlacement
        // must stay above.
        out.s27 = "${AdCachingRuntime.minItAdTypePostDestroyFlag}_" +
            "${AdCachingRuntime.minRvAdTypePostDestroyFlag}"
        out.s28 = "${AdCachingRuntime.destroyLogicTrigger}_" +
            "${AdCachingRuntime.destroyLogicOnLoadMinAdsLoaded}"
        return out
    }

    // Helper — strip the trailing separator from a StringBuilder-chained list.
    // Empty input gives "".
    private fun stripTrailingUnderscore(sb: StringBuilder): String {
        // Removes exactly one trailing character, the separator that each builder appends after
        // every entry.
        if (sb.isEmpty()) return ""
        return sb.substring(0, sb.length - 1)
    }

    // Helper - average sum/count formatted to 3dp, or `0` when count <= 0.
    private fun avgOrZero(sum: Double, count: Int): String {
        // A zero or negative count returns "0" instead of dividing.
        if (count <= 0) return "0"
        return Util.formatDecimal(sum / count, 3)
    }

    // Helper - Map<Int, Int> as `key<mapJoiner>value` entries joined by
    // `separator`.
    private fun hashMapToString(map: Map<Int, Int>, separator: String, mapJoiner: String): String {
        // An empty map gives an empty string, and a single entry has no separator.
        if (map.isEmpty()) return ""
        val sb = StringBuilder()
        var first = true
        for ((k, v) in map) {
            if (!first) sb.append(separator)
            sb.append(k).append(mapJoiner).append(v)
            first = false
        }
        return sb.toString()
    }

    private fun doubleListToString(list: List<Double>, separator: String): String {
        if (list.isEmpty()) return ""
        // Uses Kotlin's default Double.toString, unlike the three-decimal averages.
        return list.joinToString(separator) { it.toString() }
    }

    private fun intListToString(list: List<Int>, separator: String): String {
        if (list.isEmpty()) return ""
        return list.joinToString(separator) { it.toString() }
    }

    // -------------------------------------------------------------------------
    // Destroy logic.
    // -------------------------------------------------------------------------

    /**
     * Destroy up to the bucket's configured number of low-CPM ads, walking the
     * sorted ad units from the end. An ad is destroyed only while more than the
     * configured minimum of its type stays loaded and its CPM is below the
     * placement average times the destroy multiplier.
     */
    internal fun checkAndDestroyAdsForItAdPlacement() {
        // Destroys run only while initialised and on. Callers reach this through the post-load or
        // post-close trigger checks.
        if (initDone && featureOn) {
            try {
                var loadBucket = itAdPlacementLoadBucket
                val numAdsDestroyPerBucket = AdCachingRuntime.numAdsDestroyPerBucket
                // A bucket past the destroy list falls back to the last multiplier bucket. If that
                // index is also outside the list, getOrNull gives 0 and nothing is destroyed.
                if (loadBucket >= numAdsDestroyPerBucket.size &&
                    curFloorState.itAdTypeCurMultipliersOnLoadBucket.isNotEmpty()
                ) {
                    loadBucket = curFloorState.itAdTypeCurMultipliersOnLoadBucket.size - 1
                }
                // The quota is the number of ads this bucket may destroy in one pass.
                var numAdsToDestroy = numAdsDestroyPerBucket.getOrNull(loadBucket) ?: 0
                // The sorted order comes from the bridge. The loop below walks it from the end, so
                // units at the end are considered first.
                val adUnitNames = adsBridgeGetSortedAdUnitNamesForItAdPlacement()
                var numRvLoaded = 0
                var numItLoaded = 0
                // The first pass counts the units currently loaded per type, so destroys can stop
                // at each type's minimum.
                for (adUnitName in adUnitNames) {
                    val info = adsBridgeGetAdUnitInfo(adUnitName) ?: continue
                    when (info.mediationAdType) {
                        "rewarded_video" -> if (adsBridgeIsRvAdTypeLoaded(adUnitName)) numRvLoaded++
                        "interstitial" -> if (adsBridgeIsItAdTypeLoaded(adUnitName)) numItLoaded++
                    }
                }
                val updated = curBucketState.toMutableMap()
                for (idx in adUnitNames.size - 1 downTo 0) {
                    // Stops as soon as the bucket's quota is used.
                    if (numAdsToDestroy <= 0) break
                    val adUnitName = adUnitNames[idx]
                    val info = adsBridgeGetAdUnitInfo(adUnitName) ?: continue
                    when (info.mediationAdType) {
                        "rewarded_video" -> {
                            // Example: with minimum 1 and 3 rewarded-video ads loaded, at most 2
                            // can be destroyed. Each must have 0 < cpm < average × multiplier and
                            // a successful bridge destroy.
                            if (isAdCachingRvDestroySupported &&
                                numRvLoaded > AdCachingRuntime.minRvAdTypePostDestroyFlag
                            ) {
                                val cpm = info.cpm
                                val avgCpm = readAvgCpmForPlacement("rewarded_video")
                                // Because of short-circuiting, the bridge destroy is only called
                                // for ads that pass the CPM test. A failed destroy consumes no
                                // quota and leaves the loaded count unchanged.
                                if (cpm > 0.0 && cpm < avgCpm * AdCachingRuntime.rvAdTypeDestroyMultiplier &&
                                    adsBridgeDestroyAd(adUnitName)
                                ) {
                                    numAdsToDestroy--
                                    numRvLoaded--
                                    updated[loadBucket]?.let { snap ->
                                        updated[loadBucket] = snap.copy(
                                            numRvAdTypeDestroys = snap.numRvAdTypeDestroys + 1,
                                            rvAdTypeDestroyCpmsSum = snap.rvAdTypeDestroyCpmsSum + cpm,
                                            rvAdTypeDestroyCpmsCount = snap.rvAdTypeDestroyCpmsCount + 1,
                                        )
                                    }
                                }
                            }
                        }
                        "interstitial" -> {
                            // Interstitial units follow the same rule, without the platform check.
                            if (numItLoaded > AdCachingRuntime.minItAdTypePostDestroyFlag) {
                                val cpm = info.cpm
                                val avgCpm = readAvgCpmForPlacement("interstitial")
                                if (cpm > 0.0 && cpm < avgCpm * AdCachingRuntime.itAdTypeDestroyMultiplier &&
                                    adsBridgeDestroyAd(adUnitName)
                                ) {
                                    numAdsToDestroy--
                                    numItLoaded--
                                    updated[loadBucket]?.let { snap ->
                                        updated[loadBucket] = snap.copy(
                                            numItAdTypeDestroys = snap.numItAdTypeDestroys + 1,
                                            itAdTypeDestroyCpmsSum = snap.itAdTypeDestroyCpmsSum + cpm,
                                            itAdTypeDestroyCpmsCount = snap.itAdTypeDestroyCpmsCount + 1,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Destroys are recorded only in the bucket snapshot. The global destroy counters
                // are left to incItAdTypeDestroys and incRvAdTypeDestroys.
                curBucketState = updated
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: AdCachingCore: checkAndDestroyAdsForItAdPlacement: exception: $e")
            }
        }
    }

    /**
     * Destroy loaded ads that were loaded at least 3600 time units before
     * [curTimestamp]; rewarded-video ads only where their destroy is supported.
     */
    internal fun checkAndDestroyUnusedAds(curTimestamp: Long) {
        // Checks featureOn only, without testing initDone.
        if (featureOn) {
            try {
                val updated = curBucketState.toMutableMap()
                for (adUnitName in adsBridgeGetItAdTypeAdUnitNames()) {
                    val info = adsBridgeGetAdUnitInfo(adUnitName)
                    // Units the bridge cannot describe, or that are not loaded, are skipped.
                    if (info == null || !info.isLoaded) continue
                    val age = curTimestamp - info.adLoadTime
                    if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: checkAndDestroyUnusedAds: interstitial adType: $age $adUnitName")
                    // Age is measured in the units of curTimestamp and adLoadTime. An ad loaded at
                    // 1000 and checked at 4600 has age 3600 and is destroyed, with no
                    // minimum-count or CPM test.
                    if (age >= 3600L) {
                        // The bucket is read again for each destroy, so after earlier destroys
                        // lower the live loaded count, later ones can be credited to a lower
                        // bucket.
                        val loadBucket = itAdPlacementLoadBucket
                        val cpm = info.cpm
                        if (adsBridgeDestroyAd(adUnitName)) {
                            updated[loadBucket]?.let { snap ->
                                updated[loadBucket] = snap.copy(
                                    numItAdTypeDestroys = snap.numItAdTypeDestroys + 1,
                                    itAdTypeDestroyCpmsSum = snap.itAdTypeDestroyCpmsSum + cpm,
                                    itAdTypeDestroyCpmsCount = snap.itAdTypeDestroyCpmsCount + 1,
                                )
                            }
                        }
                    }
                }
                // Rewarded-video units are aged out only where their destroy is supported.
                if (isAdCachingRvDestroySupported) {
                    for (adUnitName in adsBridgeGetRvAdTypeAdUnitNames()) {
                        val info = adsBridgeGetAdUnitInfo(adUnitName)
                        if (info == null || !info.isLoaded) continue
                        val age = curTimestamp - info.adLoadTime
                        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: checkAndDestroyUnusedAds: rewarded video adType: $age $adUnitName")
                        if (age >= 3600L) {
                            val loadBucket = itAdPlacementLoadBucket
                            val cpm = info.cpm
                            if (adsBridgeDestroyAd(adUnitName)) {
                                updated[loadBucket]?.let { snap ->
                                    updated[loadBucket] = snap.copy(
                                        numRvAdTypeDestroys = snap.numRvAdTypeDestroys + 1,
                                        rvAdTypeDestroyCpmsSum = snap.rvAdTypeDestroyCpmsSum + cpm,
                                        rvAdTypeDestroyCpmsCount = snap.rvAdTypeDestroyCpmsCount + 1,
                                    )
                                }
                            }
                        }
                    }
                }
                // Snapshot updates from both loops land in one replacement of curBucketState.
                curBucketState = updated
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: AdCachingCore: checkAndDestroyUnusedAds: exception: $e")
            }
        }
    }

    /**
     * A missing average reads as 0.0. The interstitial floor then comes out at most 0.0, and no
     * CPM-based destroy can pass, since that needs 0 < cpm < 0.
     */
    private fun readAvgCpmForPlacement(adPlacement: String): Double =
        avgCpmByPlacementCache.get(adPlacement) ?: 0.0

    // -------------------------------------------------------------------------
    // Persistence — load / save
    // -------------------------------------------------------------------------

    private fun loadData() {
        // Each JSON blob is decoded on its own. An empty string keeps the current in-memory value,
        // and a decode failure resets that value to its default.
        try {
            val rawFloor = PrefManager.cgsdk_ad_caching_floor_state
            if (rawFloor.isNotEmpty()) {
                curFloorState = runCatching {
                    jsonConfig.decodeFromString<AdCachingFloorState>(rawFloor)
                }.getOrElse { AdCachingFloorState() }
            }
            val rawBuckets = PrefManager.cgsdk_ad_caching_bucket_state
            if (rawBuckets.isNotEmpty()) {
                curBucketState = runCatching {
                    jsonConfig.decodeFromString<Map<Int, AdCachingBucketSnapshot>>(rawBuckets)
                }.getOrElse { emptyMap() }
            }
            val rawCounters = PrefManager.cgsdk_ad_caching_tracking_counters
            if (rawCounters.isNotEmpty()) {
                curTrackingCounters = runCatching {
                    jsonConfig.decodeFromString<AdCachingTrackingCounters>(rawCounters)
                }.getOrElse { AdCachingTrackingCounters() }
            }
            // Read directly, with no decoding step.
            lastTrackingAt = PrefManager.cgsdk_ad_caching_last_tracking_at
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: loadData: floor=$curFloorState")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: loadData: buckets=$curBucketState")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: loadData: tracking=$curTrackingCounters")
            if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdCachingCore: loadData: lastTrackingAt=$lastTrackingAt")
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: loadData: exception: $e")
        }
    }

    /**
     * Save the persisted state on the IO scope.
     */
    internal fun saveData() {
        // Before initialise completes this path writes nothing, so default in-memory values are
        // not saved over stored state.
        if (!initDone) return
        // Runs on the IO scope, not the features scope used by the event hooks.
        CoroutineManager.scopeIO.launch { saveDataUnderLock() }
    }

    /**
     * Write floor state, bucket state, tracking counters and the last tracking
     * time to PrefManager as JSON.
     */
    internal fun persistAll() {
        // The writes happen synchronously on the calling thread in this order. An encode or write
        // failure stops the remaining writes and is only logged.
        try {
            PrefManager.cgsdk_ad_caching_floor_state = jsonConfig.encodeToString(curFloorState)
            PrefManager.cgsdk_ad_caching_bucket_state = jsonConfig.encodeToString(curBucketState)
            PrefManager.cgsdk_ad_caching_tracking_counters = jsonConfig.encodeToString(curTrackingCounters)
            // A plain value written as is, with no JSON encoding.
            PrefManager.cgsdk_ad_caching_last_tracking_at = lastTrackingAt
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: AdCachingCore: persistAll: exception: $e")
        }
    }
}
