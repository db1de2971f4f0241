/*
 * Runs a once-per-day goal-and-reward feature whose state (progress, goal list, view and close
 * counters) lives in one object and is mirrored to PrefManager. initialise loads the saved state,
 * checks the feature flag and the segment config, then calls handlePuzzleMasterFeature. That
 * method detects a day change: it may grant pending rewards for the old day, resets, and then
 * starts or stops the feature for the new day; after that it may ask the platform to auto-show the
 * screen. The screen and goal callbacks update progress and claim statuses, but only once init is
 * done and the day is started. Goals move between platform, prefs and tracking as "&"-joined
 * "target@reward@uiReveal@claimStatus" entries.
 */
package com.mirevik.common.core.puzzleMaster

import com.mirevik.common.Main
import com.mirevik.common.core.segment.SegmentManager
import com.mirevik.common.supplemental.Constants
import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.diskIO.PrefManager
import com.mirevik.common.supplemental.experiment.ExperimentManager
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User


/**
 * Each internal entry point catches Throwable and logs it instead of rethrowing, so a failure
 * leaves fields as they stood at the point of the exception.
 */
internal object PuzzleMasterCore {
    // ============================================
    // STATE VARIABLES
    // ============================================
    private var config: Map<String, String>? = null

    /**
     * Set only after the flag and config checks pass; every entry point returns early while it is
     * false. Volatile makes a write from one thread visible to readers on others.
     */
    @Volatile
    internal var initDone = false
    /**
     * True from startFeature until the next resetFeature or stopFeature; it gates all the screen
     * and goal callbacks.
     */
    private var isStartedForDay: Boolean = false
    /**
     * Platform midnight timestamp of the day last evaluated; a mismatch with the current midnight
     * means a new day. resetFeature sets it to 0 so the next check treats the day as new.
     */
    private var lastDayChecked: Long = 0L

    // Goal progress
    private var totalPuzzleMasterProgress: Int = 0
    /**
     * Overwritten with whatever the caller passes on close, goal completion or save; the value is
     * not validated here.
     */
    private var currentGoalProgress: Int = 0
    /**
     * -1 after a reset or stop means no active goal; startFeature sets 0.
     */
    private var currentGoalId: Int = -1
    
    // Goals data
    private var goalsData: MutableList<GoalData> = mutableListOf()
    
    // View and tracking counters
    private var lastViewedAt: Long = 0L
    /**
     * Compared against autoShowDeltaGoalsCompletion to trigger auto-show; zeroed on each screen
     * view.
     */
    private var numGoalsCompletedSinceLastView: Int = 0
    /**
     * Sent in tracking as "views@closes" together with the close counter; both are zeroed only
     * after a tracking event is actually queued.
     */
    private var numViewsDoneSinceLastTracking: Int = 0
    private var numCloseDoneSinceLastTracking: Int = 0


    // UI state
    private var shouldShowFtue: Boolean = true
    /**
     * Once set, it blocks auto-show until the feature is reset, started or stopped.
     */
    private var viewedAfterAllGoalsCompleted: Boolean = false

    // Claim status constants
    const val STATUS_GOAL_NO_CLAIM = 0
    /**
     * Claim status per goal, as sent by the caller's "&"-separated claim string.
     */
    const val STATUS_GOAL_READY_TO_CLAIM = 1
    const val STATUS_GOAL_CLAIMED = 2

    // Getters
    private fun getMinCohort() = config?.get("minCohort")?.trim()?.toIntOrNull() ?: 0
    private fun getMinClears() = config?.get("minClears")?.trim()?.toIntOrNull() ?: 0
    /**
     * Compared with differences of CoroutineManager.platform.curTimestamp, so it uses that
     * timestamp's unit.
     */
    private fun getAutoShowCooldown() = config?.get("autoShowCooldown")?.trim()?.toIntOrNull() ?: 3000
    private fun getAutoShowDeltaGoalsCompletion() = config?.get("autoShowDeltaGoalsCompletion")?.trim()?.toIntOrNull() ?: 2
    private fun getDayExpiryAutoGrant() = config?.get("dayExpiryAutoGrant")?.trim()?.toIntOrNull() ?: 1
    private fun getTrackingFraction() = config?.get("track_fraction")?.trim()?.toIntOrNull() ?: 0
    /**
     * The targets, rewards and uiReveal lists are paired by index in startFeature; the number of
     * goals is the size of the shortest list.
     */
    private fun getGoalsTargets() = parseIntList(config?.get("goals"), listOf(5, 8, 10, 15, 20, 25, 30, 35, 40, 50))
    private fun getRewardsList() = parseStringList(config?.get("rewards"), listOf("1.1_1_0", "2.3_2_0", "4.5_1_0", "2.2_1_1", "1.1_2_0", "2.4_2_1", "1.3_1_1", "2.2_2_1", "3.3_2_1#1.1_1_1", "4.5_1_1#5.6_1_1#1.1_2_2"))
    private fun getRewardUIReveal() = parseIntList(config?.get("uiReveal"), listOf(1, 1, 1, 1, 1, 1, 1, 1, 0, 0))

    /**
     * Returns at once if already initialised. A disabled flag or missing config does not set
     * initDone, so a later call retries.
     */
    internal suspend fun initialise() {
        try {
            if (initDone) return
            // Loading comes first so that resetFeature below sees the persisted isStartedForDay
            // and can clear the saved state when the feature is off.
            loadData()

            if (!Constants.getIsPuzzleMasterEnabled()) {
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: PuzzleMasterCore: initialise: feature flag off")
                resetFeature()
                return
            }

            val newConfig = SegmentManager.getConfig("puzzle_master")
            if (newConfig == null) {
                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: PuzzleMasterCore: initialise: SegmentManager returned null config")
                resetFeature()
                return
            }

            config = newConfig
            // Must be set before handlePuzzleMasterFeature, because that method and
            // checkAndStartPuzzleMaster return while initDone is false.
            initDone = true
            val curTimestamp = CoroutineManager.platform.curTimestamp
            // fromInit = true makes a same-day start resend the saved state to the platform.
            handlePuzzleMasterFeature(curTimestamp, true)
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: initialise: ${e.message}")
        }
    }

    /**
     * Runs the day check first, then the auto-show rule. With cooldown 3000, lastViewedAt 1000 and
     * curTimestamp 4500, the gap of 3500 is at least 3000, so the cooldown has expired. With a
     * delta of 2, two completions since the last view also trigger. A value of 0 or less disables
     * that condition.
     */
    internal suspend fun handlePuzzleMasterFeature(curTimestamp: Long, fromInit: Boolean) {
        try {
            if (!initDone) return
            checkAndStartPuzzleMaster(fromInit)
            val isAppPaused = Main.isAppPaused
            // No auto-show while the app is paused or the feature is off for the day. Because
            // startFeature sets lastViewedAt to 0, the cooldown counts from timestamp 0 until the
            // first view.
            if (isStartedForDay && !isAppPaused) {
                val cooldownExpired = getAutoShowCooldown() > 0 && (curTimestamp - lastViewedAt) >= getAutoShowCooldown()
                val goalsCompletedExceedsDelta = getAutoShowDeltaGoalsCompletion() > 0 && numGoalsCompletedSinceLastView >= getAutoShowDeltaGoalsCompletion()

                if ((cooldownExpired || goalsCompletedExceedsDelta) && !viewedAfterAllGoalsCompleted) {
                    CoroutineManager.platform.sendPuzzleMasterAutoTrigger()
                }
            }
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: handlePuzzleMasterFeature: ${e.message}")
        }
    }

    /**
     * Only changes memory; the cleared FTUE flag reaches prefs on the next saveData call.
     * resetFeature never restores it, so it stays cleared across days.
     */
    internal suspend fun onPuzzleMasterFtueViewed() {
        try {
            if(!isStartedForDay || !initDone) return
            shouldShowFtue = false
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: onPuzzleMasterFtueViewed: ${e.message}")
        }
    }

    /**
     * Does not call saveData itself. The new lastViewedAt and the counters are persisted by the
     * next close, goal or save call.
     */
    internal suspend fun onPuzzleMasterScreenViewed() {
        try {
            if (!isStartedForDay || !initDone) return
            lastViewedAt = CoroutineManager.platform.curTimestamp
            numGoalsCompletedSinceLastView = 0
            numViewsDoneSinceLastTracking++
            if (isViewedAfterAllGoalsCompletion()) viewedAfterAllGoalsCompleted = true
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: onPuzzleMasterScreenViewed: ${e.message}")
        }
    }

    /**
     * Takes progress values as reported, applies claim changes, which may fire reward tracking,
     * and persists.
     */
    internal suspend fun onPuzzleMasterScreenClosed(totalProg: Int, curGoalProg: Int, curGoalId: Int, goalsClaimedStatus: String) {
        try {
            if ((!isStartedForDay || !initDone)) return
            totalPuzzleMasterProgress = totalProg
            currentGoalProgress = curGoalProg
            currentGoalId = curGoalId
            numCloseDoneSinceLastTracking++
            applyClaimStatusUpdates(goalsClaimedStatus)
            saveData()
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: onPuzzleMasterScreenClosed: ${e.message}")
        }
    }

    /**
     * Goal tracking fires only when the incoming goal id is higher than the stored one. It reports
     * the previous id and uses the old total and counters, because it runs before the assignments
     * below. For example, stored id 2 and incoming 3 track goal 2.
     */
    internal suspend fun onGoalCompleted(totalProg: Int, curGoalProg: Int, curGoalId: Int, goalsClaimedStatus: String) {
        try {
            if ((!isStartedForDay || !initDone)) return
            if (currentGoalId < curGoalId) fireGoalCompleteTracking(currentGoalId)
            totalPuzzleMasterProgress = totalProg
            currentGoalProgress = curGoalProg
            currentGoalId = curGoalId
            numGoalsCompletedSinceLastView++
            applyClaimStatusUpdates(goalsClaimedStatus)
            saveData()
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: onGoalCompleted: ${e.message}")
        }
    }

    /**
     * Same as the close handler, except that it does not count a close.
     */
    internal suspend fun saveDataFromUnity(totalProg: Int, curGoalProg: Int, curGoalId: Int, goalsClaimedStatus: String) {
        try {
            if ((!isStartedForDay || !initDone)) return
            totalPuzzleMasterProgress = totalProg
            currentGoalProgress = curGoalProg
            currentGoalId = curGoalId
            applyClaimStatusUpdates(goalsClaimedStatus)
            saveData()
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: saveDataFromUnity: ${e.message}")
        }
    }

    /**
     * Eligibility for the new day. A min cohort of -1 disables the feature, and calendarDay must
     * be at least minCohort. puzzleLevelNum must be strictly greater than minClears: with
     * minClears 0, level 1 passes and level 0 fails. Any exception yields false.
     */
    private fun checkFeatureEligibilityForDay(): Boolean {
        try {
            // A min cohort of -1 disables the feature
            if(getMinCohort() == -1 || User.calendarDay < getMinCohort()) {
                return false
            }
            if (User.puzzleLevelNum <= getMinClears()) {
                return false
            }
            else {
                return true
            }
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: checkFeatureEligibilityForDay: ${e.message}")
            return false
        }
    }

    /**
     * Compares the platform's current midnight with lastDayChecked to spot a day change. On the
     * same day it acts only when called from initialise.
     */
    private suspend fun checkAndStartPuzzleMaster(fromInit: Boolean) {
        try {
            if (!initDone) return
            val preMidnightTimestamp = CoroutineManager.platform.midnightTimestamp

            if(lastDayChecked != preMidnightTimestamp) {
                // Day has changed. Handle Expiry Logic.
                if(isStartedForDay) {
                    // Expiry grant covers only the day that was active, and only when
                    // dayExpiryAutoGrant is 1. Ready but unclaimed rewards are joined with "&",
                    // and one reward_grant event is tracked for each of them.
                    if(getDayExpiryAutoGrant() == 1) {
                        val builder = StringBuilder()
                        for (i in goalsData.indices) {
                            if (goalsData[i].claimStatus == STATUS_GOAL_READY_TO_CLAIM) {
                                builder.append(goalsData[i].reward).append("&")
                                fireRewardGrantTracking(i, goalsData[i].reward)
                            }
                        }
                        if (builder.isNotEmpty()) {
                            // Drops the trailing "&": goals 0 and 3 ready give
                            // "<reward0>&<reward3>".
                            val expiryRewardsData = builder.substring(0, builder.length - 1)
                            CoroutineManager.platform.sendPuzzleMasterExpiryRewards(expiryRewardsData)
                        }
                    }
                }
                // resetFeature may set lastDayChecked to 0, so the new midnight has to be stored
                // after it, not before.
                resetFeature()
                lastDayChecked = preMidnightTimestamp

                // startFeature and stopFeature do not save; the saveData below persists whichever
                // ran.
                if(checkFeatureEligibilityForDay()) {
                    startFeature()
                }
                else {
                    stopFeature()
                }
                saveData()
            } else {
                // Same day. Check if feature is active for day.
                if (fromInit) {
                    // resumeFeature resends the loaded state. resetFeature returns at once when
                    // the day is not started, so that branch leaves state unchanged.
                    if(isStartedForDay) resumeFeature()
                    else resetFeature()
                    saveData()
                }
            }
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: checkAndStartPuzzleMaster: ${e.message}")
        }
    }

    /**
     * Does nothing when the day is not started, so it neither clears lastDayChecked nor saves in
     * that case. shouldShowFtue is left untouched.
     */
    private fun resetFeature() {
        try {
            if (!isStartedForDay) return
            isStartedForDay = false
            lastDayChecked = 0L
            totalPuzzleMasterProgress = 0
            currentGoalProgress = 0
            currentGoalId = -1
            goalsData = mutableListOf()
            lastViewedAt = 0L
            numGoalsCompletedSinceLastView = 0
            numViewsDoneSinceLastTracking = 0
            numCloseDoneSinceLastTracking = 0
            viewedAfterAllGoalsCompleted = false
            saveData()
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: resetFeature: ${e.message}")
        }
    }

    /**
     * Creates fresh goals with NO_CLAIM status. For example, 10 targets, 9 rewards and 10 reveals
     * give 9 goals.
     */
    private fun startFeature() {
        try {
            isStartedForDay = true
            totalPuzzleMasterProgress = 0
            currentGoalProgress = 0
            currentGoalId = 0
            lastViewedAt = 0L
            numGoalsCompletedSinceLastView = 0
            numViewsDoneSinceLastTracking = 0
            numCloseDoneSinceLastTracking = 0
            viewedAfterAllGoalsCompleted = false
            
            goalsData = mutableListOf()
            val goalsTargets = getGoalsTargets()
            val rewardsList = getRewardsList()
            val rewardUIReveal = getRewardUIReveal()
            val maxLoop = minOf(goalsTargets.size, rewardsList.size, rewardUIReveal.size)
            
            for (i in 0 until maxLoop) {
                goalsData.add(GoalData(goalsTargets[i], rewardsList[i], rewardUIReveal[i], 0))
            }
            
            val goalsDataString = buildGoalsDataString(goalsData)
            val targetsString = goalsData.joinToString("&") { it.target.toString() }
            val rewardsString = goalsData.joinToString("&") { it.reward }
            
            // goals_set tracking carries the "&"-joined targets and rewards that were actually
            // built.
            if (shouldFireTracking()) {
                val trackerShared = TrackerShared().apply {
                    parent = "feature"
                    s1 = "puzzle_master"
                    s2 = "goals_set"
                    s3 = ExperimentManager.getChosenVariant("puzzle_master").toString()
                    s4 = ""
                    s5 = targetsString
                    s6 = rewardsString
                }
                TrackController.updateInPendingTracking(trackerShared.getString())
            }
            
            // Sends the new day's goals and zeroed progress to the platform; the caller saves
            // afterward.
            CoroutineManager.platform.sendPuzzleMasterData(
                midnightTime = lastDayChecked, showFtue = shouldShowFtue, totalProg = totalPuzzleMasterProgress,
                curGoalProg = currentGoalProgress, curGoalId = currentGoalId, goalsData = goalsDataString
            )
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: startFeature: ${e.message}")
        }
    }

    /**
     * Unlike resetFeature it always runs and keeps lastDayChecked, so an ineligible day is not
     * evaluated again until midnight changes. The platform gets an empty goals string.
     */
    private fun stopFeature() {
        try {
            isStartedForDay = false
            totalPuzzleMasterProgress = 0
            currentGoalProgress = 0
            currentGoalId = -1
            goalsData = mutableListOf()
            lastViewedAt = 0L
            numGoalsCompletedSinceLastView = 0
            numViewsDoneSinceLastTracking = 0
            numCloseDoneSinceLastTracking = 0
            viewedAfterAllGoalsCompleted = false
            CoroutineManager.platform.sendPuzzleMasterData(
                midnightTime = lastDayChecked, showFtue = shouldShowFtue, totalProg = totalPuzzleMasterProgress,
                curGoalProg = currentGoalProgress, curGoalId = currentGoalId, goalsData = ""
            )
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: stopFeature: ${e.message}")
        }
    }

    /**
     * Resends the state from loadData unchanged, so the platform matches the saved values after a
     * same-day restart.
     */
    private fun resumeFeature() {
        try {
            val goalsDataString = buildGoalsDataString(goalsData)
            CoroutineManager.platform.sendPuzzleMasterData(
                midnightTime = lastDayChecked, showFtue = shouldShowFtue, totalProg = totalPuzzleMasterProgress,
                curGoalProg = currentGoalProgress, curGoalId = currentGoalId, goalsData = goalsDataString
            )
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: resumeFeature: ${e.message}")
        }
    }

    private fun fireRewardGrantTracking(reachedGoalId: Int, reward: String) {
        try {
            // If tracking is skipped, the view and close counters keep accumulating.
            if(!shouldFireTracking()) return
            val trackerShared = TrackerShared().apply {
                parent = "feature"
                s1 = "puzzle_master"
                s2 = "reward_grant"
                s3 = ExperimentManager.getChosenVariant("puzzle_master").toString()
                s7 = reachedGoalId.toString()
                s8 = reward
                s9 = "$numViewsDoneSinceLastTracking@$numCloseDoneSinceLastTracking"
                s10 = totalPuzzleMasterProgress.toString()
            }
            TrackController.updateInPendingTracking(trackerShared.getString())
            numViewsDoneSinceLastTracking = 0
            numCloseDoneSinceLastTracking = 0
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: fireRewardGrantTracking: ${e.message}")
        }
    }

    private fun fireGoalCompleteTracking(reachedGoalId: Int) {
        try {
            if(!shouldFireTracking()) return
            val trackerShared = TrackerShared().apply {
                parent = "feature"
                s1 = "puzzle_master"
                s2 = "goal_complete"
                s3 = ExperimentManager.getChosenVariant("puzzle_master").toString()
                s7 = reachedGoalId.toString()
                s9 = "$numViewsDoneSinceLastTracking@$numCloseDoneSinceLastTracking"
                s10 = totalPuzzleMasterProgress.toString()
            }
            TrackController.updateInPendingTracking(trackerShared.getString())
            numViewsDoneSinceLastTracking = 0
            numCloseDoneSinceLastTracking = 0
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: fireGoalCompleteTracking: ${e.message}")
        }
    }

    /**
     * An empty string gives an empty list, not [0]; entries that are not integers become 0
     * (NO_CLAIM).
     */
    private fun parseClaimStatusStringToInts(s: String, splitChar: String): List<Int> {
        if (s.isEmpty()) return emptyList()
        return s.split(splitChar).map { it.trim().toIntOrNull() ?: 0 }
    }

    /**
     * Statuses apply by position, and surplus entries on either side are ignored. Reward tracking
     * fires only on a ready-to-claimed change: stored [1,0] with input "2&1" tracks goal 0, while
     * goal 1 becomes ready without an event.
     */
    private fun applyClaimStatusUpdates(claimStatusString: String) {
        val newClaimStatus = parseClaimStatusStringToInts(claimStatusString, "&")
        val maxIndex = minOf(goalsData.size, newClaimStatus.size)
        for (i in 0 until maxIndex) {
            // Fire tracking if goal got fully claimed in Unity
            if (goalsData[i].claimStatus == STATUS_GOAL_READY_TO_CLAIM && newClaimStatus[i] == STATUS_GOAL_CLAIMED) {
                fireRewardGrantTracking(i, goalsData[i].reward)
            }
            goalsData[i].claimStatus = newClaimStatus[i]
        }
    }

    private fun buildGoalsDataString(goalsList: List<GoalData>): String {
        return goalsList.joinToString("&") { g -> "${g.target}@${g.reward}@${g.uiReveal}@${g.claimStatus}" }
    }

    /**
     * Entries without exactly four "@" fields, or with a non-integer target, reveal or status, are
     * skipped instead of failing the whole load. The reward text is kept as is.
     */
    private fun parseGoalsDataString(s: String): MutableList<GoalData> {
        if (s.isEmpty()) return mutableListOf()
        val result = mutableListOf<GoalData>()
        for (part in s.split("&")) {
            val splitData = part.split("@")
            if(splitData.size != 4) continue
            val target = splitData[0].trim().toIntOrNull() ?: continue
            val reward = splitData[1]
            val uiReveal = splitData[2].trim().toIntOrNull() ?: continue
            val claimStatus = splitData[3].trim().toIntOrNull() ?: continue
            result.add(GoalData(target, reward, uiReveal, claimStatus))
        }
        return result
    }

    /**
     * Tracking happens when the user's fraction is at most the configured one; with the default of
     * 0, only users with a fraction of 0 or less are tracked.
     */
    private fun shouldFireTracking() = User.trackingFraction <= getTrackingFraction()

    /**
     * True only when goals exist and none is still NO_CLAIM; ready and claimed goals both count as
     * done.
     */
    private fun isViewedAfterAllGoalsCompletion(): Boolean {
        if (goalsData.isEmpty()) return false
        for (gd in goalsData) {
            if (gd.claimStatus == STATUS_GOAL_NO_CLAIM) return false
        }
        return true
    }

    /**
     * Writes every field on each call, so prefs always hold one consistent snapshot of memory.
     */
    private fun saveData() {
        try {
            PrefManager.puzMast_shouldShowFtue = shouldShowFtue
            PrefManager.puzMast_lastDayChecked = lastDayChecked
            PrefManager.puzMast_isStartedForDay = isStartedForDay
            PrefManager.puzMast_totalProg = totalPuzzleMasterProgress
            PrefManager.puzMast_curGoalProg = currentGoalProgress
            PrefManager.puzMast_curGoalId = currentGoalId
            PrefManager.puzMast_lastViewedAt = lastViewedAt
            PrefManager.puzMast_numGoalsCompletedSinceLastView = numGoalsCompletedSinceLastView
            PrefManager.puzMast_numViews = numViewsDoneSinceLastTracking
            PrefManager.puzMast_numClose = numCloseDoneSinceLastTracking
            PrefManager.puzMast_viewedAfterAllGoalsCompleted = viewedAfterAllGoalsCompleted
            PrefManager.puzMast_goalsData = buildGoalsDataString(goalsData)
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: saveData: ${e.message}")
        }
    }

    /**
     * An exception partway through leaves the later fields at their current values.
     */
    private fun loadData() {
        try {
            shouldShowFtue = PrefManager.puzMast_shouldShowFtue
            lastDayChecked = PrefManager.puzMast_lastDayChecked
            isStartedForDay = PrefManager.puzMast_isStartedForDay
            totalPuzzleMasterProgress = PrefManager.puzMast_totalProg
            currentGoalProgress = PrefManager.puzMast_curGoalProg
            currentGoalId = PrefManager.puzMast_curGoalId
            lastViewedAt = PrefManager.puzMast_lastViewedAt
            numGoalsCompletedSinceLastView = PrefManager.puzMast_numGoalsCompletedSinceLastView
            numViewsDoneSinceLastTracking = PrefManager.puzMast_numViews
            numCloseDoneSinceLastTracking = PrefManager.puzMast_numClose
            viewedAfterAllGoalsCompleted = PrefManager.puzMast_viewedAfterAllGoalsCompleted
            goalsData = parseGoalsDataString(PrefManager.puzMast_goalsData)
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: PuzzleMasterCore: loadData: ${e.message}")
        }
    }
}
