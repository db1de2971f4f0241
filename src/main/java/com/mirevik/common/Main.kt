/*
 * Runs the SDK's startup and app lifecycle from one object. initialiseKMP launches a suspend
 * initialiser on scopeFeatures, which works in three phases: Phase 1 loads user state; Phase 2
 * starts historic data, runtime config, experiments, a time-capped legacy historic wait and
 * segment config side by side; Phase 3 runs segment evaluation next to the feature initialisers.
 * Only after all three does it set initDone and fire the platform init callback. onPause and
 * onResume update the shared paused flag and timestamps; onPause saves each manager's data, and
 * onResume hands off to SessionManager only when historic data loaded cleanly.
 */
package com.mirevik.common

import com.mirevik.common.client.historic.HistoricDataClient
import com.mirevik.common.core.Controller
import com.mirevik.common.core.ads.Ads
import com.mirevik.common.core.ads.adCaching.AdCachingCore
import com.mirevik.common.core.ads.forceClose.ForceCloseAdsCore
import com.mirevik.common.core.content.catalog.ContentCatalogCore
import com.mirevik.common.core.content.dailyPuzzle.DailyPuzzleManager
import com.mirevik.common.core.content.main.MainContentManager
import com.mirevik.common.core.historic.HistoricDataCore
import com.mirevik.common.core.iap.IapVerificationCore
import com.mirevik.common.core.puzzleMaster.PuzzleMasterCore
import com.mirevik.common.core.segment.EvalTrigger
import com.mirevik.common.core.segment.SegmentConfigManager
import com.mirevik.common.core.segment.SegmentManager
import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.experiment.ExperimentManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import com.mirevik.common.supplemental.track.TrackingFractions
import com.mirevik.common.supplemental.user.SessionManager
import com.mirevik.common.supplemental.user.User
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull

object Main {
    /**
     * Set only after Phase 3 returns with no exception escaping, so a run that throws leaves it
     * false and a later initialise call starts again.
     */
    private var initDone = false
    private var appResumeTime = 0L
    private var appPauseTime = 0L
    /**
     * Volatile so that writes from onPause and onResume are seen by other threads without a lock.
     */
    @Volatile internal var isAppPaused = false

    private suspend fun initialise() {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [INIT] Main.initialise: entry initDone=${initDone}")
        }

        // A finished init makes later calls return here without reloading anything.
        if (initDone) return

        try {
            Constants.CurrentAppName = CoroutineManager.platform.packageName

            val startMs = CoroutineManager.platform.curTimestampMs
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [INIT] Main.initialise: starting client=${CoroutineManager.platform.client} buildNumber=${CoroutineManager.platform.buildNumber} pkg=${Constants.CurrentAppName}")
            }

            // Phase 1: user state has to be loaded before Phase 2 starts.
            User.initialise()
            // Nothing below runs until the user load signals completion.
            User.loadedDeferred.await()
            if (Util.shouldLog()) {
                platformLog(
                    "MireVikSDK: Kmp: [INIT] Main.initialise: Phase 1 complete isPayer=${User.isPayer} userId=${User.userId.take(8)} countryCode=${User.countryCode} attStatus=${User.curAttStatus} notifsAllowed=${User.notifsAllowed} firstAppVersion=${User.firstAppVersion} curAppVersion=${User.curAppVersion} deviceCategory=${User.deviceCategory} deviceRam=${User.deviceRam} deviceResolution=${User.deviceResolution}"
                )
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [INIT] Main.initialise: entering Phase 2 supervisorScope")
            }
            // The scope returns only after every child finishes. A child that fails does not
            // cancel its siblings or this scope, so Phase 2 still ends if one loader throws.
            supervisorScope {
                launch {
                    // The callback is empty; this child waits on HistoricDataCore.loadDoneDeferred
                    // instead.
                    HistoricDataClient.initAsync {
                    }
                    HistoricDataCore.loadDoneDeferred.await()
                }
                launch {
                    RuntimeManager.initialise()
                    RuntimeManager.loadDoneDeferred.await()
                }
                launch {
                    ExperimentManager.initialise()
                    ExperimentManager.loadDoneDeferred.await()
                }
                launch {
                    // Returns true if the legacy load finishes within LEGACY_HISTORIC_TIMEOUT_MS.
                    // On timeout it yields null, and the elvis branch only logs, so this child
                    // never holds Phase 2 open past that limit.
                    withTimeoutOrNull(Constants.LEGACY_HISTORIC_TIMEOUT_MS) {
                        CoroutineManager.platform.awaitLegacyHistoricLoad()
                        true
                    } ?: run {
                        platformLog("MireVikSDK: Kmp: [INIT][HIST-INIT] Main.initialise: awaitLegacyHistoricLoad exceeded 2000ms; proceeding without blocking Phase 2")
                    }
                }
                launch {
                    SegmentConfigManager.preloadAndParse()
                    SegmentConfigManager.loadDoneDeferred.await()
                }
            }
            if (Util.shouldLog()) {
                platformLog(
                    "MireVikSDK: Kmp: [INIT][HIST-INIT] Main.initialise: Phase 2 complete historicCoreLoadDone=${HistoricDataCore.loadDone.value} historicCoreInitFailed=${HistoricDataCore.initFailed.value} runtimesLoadDone=${RuntimeManager.loadDone.value} experimentsLoadDone=${ExperimentManager.loadDone.value} segmentConfigLoadDone=${SegmentConfigManager.loadDoneDeferred.isCompleted}"
                )
            }

            // Runs after Phase 2, so every loader above has already finished or failed.
            CoroutineManager.platform.emitInitLoaderFailIfAny()
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [INIT] Main.initialise: emitInitLoaderFailIfAny returned")
            }

            TrackingFractions.init()
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [INIT] Main.initialise: TrackingFractions.init returned")
            }

            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [INIT][SEG-INIT] Main.initialise: entering Phase 3 supervisorScope")
            }
            supervisorScope {
                // Segment eval runs on the IO dispatcher with its own catch, so a failure here is
                // logged and does not affect feature init.
                launch(CoroutineManager.platform.dispatcherIO) {
                    try {
                        SegmentManager.runSegmentEval(EvalTrigger.ColdOpen)
                    } catch (t: Throwable) {
                        platformLog("MireVikSDK: Kmp: [INIT][SEG-INIT] Main.initialise: Phase 3 segment-eval child failed: ${t.message}")
                    }
                }
                launch {
                    try {
                        // The initialisers run in this order. A throw from any of them skips the
                        // rest of the block, including the IAP retry, and is only logged.
                        Controller.initialise()
                        DailyPuzzleManager.initialise()
                        ContentCatalogCore.initialise()
                        MainContentManager.initialise()
                        ForceCloseAdsCore.initialise()
                        AdCachingCore.initialise()
                        Controller.initialiseFeaturesOnAppStart()
                        PuzzleMasterCore.initialise()
                        // Rerun pending IAP verification retries, if any.
                        IapVerificationCore.rerunRetryIfPending()
                    } catch (t: Throwable) {
                        platformLog("MireVikSDK: Kmp: [INIT][SEG-INIT] Main.initialise: Phase 3 feature-init child failed: ${t.message}")
                    }
                }
            }
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [INIT][SEG-INIT] Main.initialise: Phase 3 complete featureConfigsSize=${SegmentManager.featureConfigs.size}")
            }

            // Reached only once both Phase 3 children have finished, whether or not they failed.
            initDone = true

            // For example, a start of 1000 and a current time of 3500 give 2500 ms for the whole
            // run.
            val elapsedMs = CoroutineManager.platform.curTimestampMs - startMs
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: [INIT] Main.initialise: EXIT firing cgSdkInitComplete totalElapsedMs=$elapsedMs")
            }

            CoroutineManager.platform.sendMireVikSDKInitCallbackToUnity()

        } catch (t: Throwable) {
            // A throw from Phase 1, or from any step outside the guarded children, lands here and
            // skips initDone and the Unity callback.
            platformLog("MireVikSDK: Kmp: [INIT] Main.initialise: init failed before completion: ${t.message}")
        }
    }

    fun initialiseKMP() {
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [INIT] Main.initialiseKMP: launching initialise on scopeFeatures")
        }
        // Returns at once; the caller is not told when init ends except through the platform
        // callback.
        CoroutineManager.scopeFeatures.launch {
            initialise()
        }
    }

    fun onResume() {
        isAppPaused = false
        // This uses curTimestamp, while initialise uses curTimestampMs.
        appResumeTime = CoroutineManager.platform.curTimestamp
        val loadDone = HistoricDataCore.loadDone.value
        val initFailed = HistoricDataCore.initFailed.value
        // For example, loadDone true with initFailed true gives admit false, so no resume handling
        // runs.
        val admit = loadDone && !initFailed
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-INIT] Main.onResume: loadDone=$loadDone initFailed=$initFailed admit=$admit")
        }
        // Resume handling only runs once historic data has loaded without failure.
        if (admit) {
            // handleResume runs on scopeIO, and its failures are logged, not rethrown.
            CoroutineManager.scopeIO.launch {
                try { SessionManager.handleResume() } catch (t: Throwable) {
                    platformLog("MireVikSDK: Kmp: [HIST-INIT] Main.onResume: handleResume failed: ${t.message}")
                }
            }
        }
    }

    fun onPause() {
        isAppPaused = true
        appPauseTime = CoroutineManager.platform.curTimestamp
        if (Util.shouldLog()) {
            platformLog("MireVikSDK: Kmp: [HIST-W] Main.onPause: entry appPauseTime=$appPauseTime")
        }
        // Each manager's data is saved in turn, with SessionManager notified last.
        User.saveDataKmp()
        Controller.saveData()
        MainContentManager.saveLevelsData()
        Ads.saveData()
        AdCachingCore.saveData()
        SessionManager.onPause()
    }

    internal fun initialiseConfigDependentFeatures() {
        // If either download flag is still false, nothing happens; a later call after both are
        // true runs the config-dependent init.
        if (RuntimeManager.downloaded.value && ExperimentManager.downloaded.value) {
            Controller.initialiseFeaturesOnConfigsDownload()
        }
    }

    fun initialiseConfigDependentFeaturesAndroidKMP() {
        // Unlike initialiseConfigDependentFeatures, this skips the download-flag check and
        // launches on scopeFeatures without waiting.
        CoroutineManager.scopeFeatures.launch {
            Controller.initialiseFeaturesOnConfigsDownload()
        }
    }
}
