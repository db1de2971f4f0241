/*
 * Runs a daily goals feature for puzzle play. Each calendar day an eligible user gets a list of
 * goals with targets and rewards, whose progress and claim states are stored in shared preferences
 * and sent to the game through callbacks. The lazily created single instance loads stored state in
 * init and checks the feature flag, experiment variant and runtime config before marking itself
 * ready. After that, handlePuzzleMasterFeature detects day changes, rebuilds or resumes the day's
 * goals, and decides when to ask the game to auto-open the screen. The game reports back through
 * the view, close, goal-completed and save entry points, which copy its progress and claim
 * statuses in, emit tracking events and write everything back. Every public method except
 * getInstance and init does nothing until init has succeeded, and all but
 * handlePuzzleMasterFeature also need the day's feature to be started.
 */
package com.ads.sdk.impl.puzzleMaster;

import com.ads.sdk.SdkManager;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.GameCallbacksManager;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.diskIOManager.SharedPreference;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.track.TrackerShared;
import com.ads.sdk.supplemental.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the day's state in plain fields with no locking. Each field maps to one persisted key, and
 * goalsData is stored as a single encoded string.
 */
public class PuzzleMaster {
    /**
     * Goal claim statuses. startFeature sets every goal to 0. The day-change auto-grant takes only
     * goals at 1. A move from 1 to 2 reported by the game is what fires reward_grant tracking.
     */
    private final static int statusGoalNoClaim = 0;
    private final static int statusGoalReadyToClaim = 1;

    private final static int statusGoalClaimed = 2;
    /**
     * Supplies eligibility limits, the auto-grant switch, auto-show thresholds, the goal lists and
     * the tracking gate; its values are only relied on after its init returned true.
     */
    private final PuzzleMasterRuntime puzzleMasterRuntimeObj;
    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile PuzzleMaster puzzleMasterObj = null;
    /**
     * Set only at the end of a successful init and never cleared, so a failed init leaves every
     * entry point inert.
     */
    private boolean initDone;
    private boolean shouldShowFtue;
    /**
     * Midnight timestamp of the day last evaluated. Zero never matches a real midnight, so the
     * next check takes the day-change path.
     */
    private long lastDayChecked;
    private boolean isStartedForDay;
    /**
     * The three progress values are copied from whatever the game last reported and are not
     * validated here.
     */
    private int totalPuzzleMasterProgress;
    private int currentGoalProgress;
    private int currentGoalId;
    private List<PuzzleMasterGoalsData> goalsData;
    /**
     * Zero until the first view of the day, so the elapsed time used by the cooldown trigger then
     * equals the current timestamp itself.
     */
    private long lastViewedAt;
    private int numGoalsCompletedSinceLastView;
    /**
     * Set once a view happens with no goal left at status 0. From then until the next reset, start
     * or stop, it suppresses auto-triggers.
     */
    private boolean viewedAfterAllGoalsCompleted;
    /**
     * These two counters travel in tracking field s9 as "views@closes" and are zeroed after every
     * event that carries them.
     */
    private int numViewsDoneSinceLastTracking;
    private int numCloseDoneSinceLastTracking;

    /**
     * The defaults match the fallbacks loadData uses for missing keys. That way a fresh install
     * and a never-saved state behave the same.
     */
    private PuzzleMaster() {
        initDone = false;
        shouldShowFtue = true;
        lastDayChecked = 0;
        isStartedForDay = false;
        totalPuzzleMasterProgress = 0;
        currentGoalProgress = 0;
        currentGoalId = -1;
        goalsData = new ArrayList<>();
        lastViewedAt = 0;
        numGoalsCompletedSinceLastView = 0;
        numViewsDoneSinceLastTracking = 0;
        numCloseDoneSinceLastTracking = 0;
        viewedAfterAllGoalsCompleted = false;
        puzzleMasterRuntimeObj = new PuzzleMasterRuntime();
    }

    /**
     * Double-checked locking: only the first caller on an empty field takes the class lock; later
     * calls read the volatile field directly.
     */
    public static PuzzleMaster getInstance() {
        if (puzzleMasterObj == null) {
            synchronized (PuzzleMaster.class) {
                if (puzzleMasterObj == null) {
                    puzzleMasterObj = new PuzzleMaster();
                }
            }
        }
        return puzzleMasterObj;
    }

    /**
     * Fields are assigned in order, so an exception part-way keeps the values already read and
     * leaves the rest as they were.
     */
    private void loadData() {
        try {
            SharedPreference sh = SharedPreference.getInstance();
            this.shouldShowFtue = sh.getBoolean(SharedPreference.PrefType.SHARED, "puzMast_shouldShowFtue", true);
            this.lastDayChecked = sh.getLong(SharedPreference.PrefType.SHARED, "puzMast_lastDayChecked", 0);
            this.isStartedForDay = sh.getBoolean(SharedPreference.PrefType.SHARED, "puzMast_isStartedForDay", false);
            this.totalPuzzleMasterProgress = sh.getInt(SharedPreference.PrefType.SHARED, "puzMast_totalProg", 0);
            this.currentGoalProgress = sh.getInt(SharedPreference.PrefType.SHARED, "puzMast_curGoalProg", 0);
            this.currentGoalId = sh.getInt(SharedPreference.PrefType.SHARED, "puzMast_curGoalId", -1);
            this.lastViewedAt = sh.getLong(SharedPreference.PrefType.SHARED, "puzMast_lastViewedAt", 0);
            this.numGoalsCompletedSinceLastView = sh.getInt(SharedPreference.PrefType.SHARED, "puzMast_numGoalsCompletedSinceLastView", 0);
            this.numViewsDoneSinceLastTracking = sh.getInt(SharedPreference.PrefType.SHARED, "puzMast_numViews", 0);
            this.numCloseDoneSinceLastTracking = sh.getInt(SharedPreference.PrefType.SHARED, "puzMast_numClose", 0);
            this.viewedAfterAllGoalsCompleted = sh.getBoolean(SharedPreference.PrefType.SHARED, "puzMast_viewedAfterAllGoalsCompleted", false);
            // Goals are read from their own key by the helper, which parses the string encoding
            // that saveData writes.
            loadGoalsDataFromString();
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: shouldShowFtue: " + this.shouldShowFtue);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: lastDayChecked: " + this.lastDayChecked);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: isStartedForDay: " + this.isStartedForDay);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: totalUserProgressForDay: " + this.totalPuzzleMasterProgress);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: currentGoalProgress: " + this.currentGoalProgress);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: currentGoalId: " + this.currentGoalId);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: lastViewedAt: " + this.lastViewedAt);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: numGoalsCompletedSinceLastView: " + this.numGoalsCompletedSinceLastView);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: numViewsDoneSinceLastTracking: " + this.numViewsDoneSinceLastTracking);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: numCloseDoneSinceLastTracking: " + this.numCloseDoneSinceLastTracking);
            Logger.d("MireVikSDK", "PuzzleMaster: loadData: viewedAfterAllGoalsCompleted: " + this.viewedAfterAllGoalsCompleted);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All keys go through one batch edit, so the goal list is encoded at the moment of saving and
     * written together with the scalar fields.
     */
    private void saveData() {
        try {
            SharedPreference.getInstance().batchUpdate(SharedPreference.PrefType.SHARED, ed -> {
                ed.putBoolean("puzMast_shouldShowFtue", this.shouldShowFtue);
                ed.putLong("puzMast_lastDayChecked", this.lastDayChecked);
                ed.putBoolean("puzMast_isStartedForDay", this.isStartedForDay);
                ed.putInt("puzMast_totalProg", this.totalPuzzleMasterProgress);
                ed.putInt("puzMast_curGoalProg", this.currentGoalProgress);
                ed.putInt("puzMast_curGoalId", this.currentGoalId);
                ed.putLong("puzMast_lastViewedAt", this.lastViewedAt);
                ed.putInt("puzMast_numGoalsCompletedSinceLastView", this.numGoalsCompletedSinceLastView);
                ed.putInt("puzMast_numViews", this.numViewsDoneSinceLastTracking);
                ed.putInt("puzMast_numClose", this.numCloseDoneSinceLastTracking);
                ed.putBoolean("puzMast_viewedAfterAllGoalsCompleted", this.viewedAfterAllGoalsCompleted);
                ed.putString("puzMast_goalsData", parseGoalsDataToString());
            });

            Logger.d("MireVikSDK", "PuzzleMaster: saveData: shouldShowFtue: " + this.shouldShowFtue);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: lastDayChecked: " + this.lastDayChecked);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: isStartedForDay: " + this.isStartedForDay);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: totalPuzzleMasterProgress: " + this.totalPuzzleMasterProgress);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: currentGoalProgress: " + this.currentGoalProgress);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: currentGoalId: " + this.currentGoalId);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: lastViewedAt: " + this.lastViewedAt);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: numGoalsCompletedSinceLastView: " + this.numGoalsCompletedSinceLastView);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: numViewsDoneSinceLastTracking: " + this.numViewsDoneSinceLastTracking);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: numCloseDoneSinceLastTracking: " + this.numCloseDoneSinceLastTracking);
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: viewedAfterAllGoalsCompleted: " + this.viewedAfterAllGoalsCompleted);
            // Logging encodes the goal list a second time; it does not reuse the string written
            // above.
            Logger.d("MireVikSDK", "PuzzleMaster: saveData: goalsData: " + parseGoalsDataToString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Goals are stored as "target@reward@uIReveal@claimStatus" entries joined by "&"
    private void loadGoalsDataFromString() {
        // The list is replaced first, so a missing key leaves it empty and a parse failure leaves
        // only the entries read before the failure.
        this.goalsData = new ArrayList<>();
        String goalDataString = SharedPreference.getInstance().getString(SharedPreference.PrefType.SHARED, "puzMast_goalsData", null);
        if (goalDataString != null) {
            try {
                // Example: "5@r1@0@1&12@r2@1@0" splits into two entries, giving goals with targets
                // 5 and 12, rewards "r1" and "r2", uIReveal 0 and 1, and statuses 1 and 0.
                String[] goalDataStringArr = goalDataString.split("&");
                for (String s : goalDataStringArr) {
                    String[] goalDataStringSplit = s.split("@");
                    // Entries with fewer than four fields are skipped and extra fields are
                    // ignored. An empty stored string splits into one empty entry of one field, so
                    // an empty list saves and loads back as empty.
                    if (goalDataStringSplit.length >= 4) {
                        PuzzleMasterGoalsData puzzleMasterGoalsData = new PuzzleMasterGoalsData();
                        // A non-numeric field throws NumberFormatException, which leaves the loop
                        // through the outer catch and drops every later entry. Reward text is kept
                        // as-is, so it must not contain '@' or '&'.
                        puzzleMasterGoalsData.target = Integer.parseInt(goalDataStringSplit[0]);
                        puzzleMasterGoalsData.reward = goalDataStringSplit[1];
                        puzzleMasterGoalsData.uIReveal = Integer.parseInt(goalDataStringSplit[2]);
                        puzzleMasterGoalsData.claimStatus = Integer.parseInt(goalDataStringSplit[3]);
                        this.goalsData.add(puzzleMasterGoalsData);
                        Logger.d("MireVikSDK", "PuzzleMaster: loadData: goalsData: " +
                                puzzleMasterGoalsData.target + " " + puzzleMasterGoalsData.reward + " " +
                                puzzleMasterGoalsData.uIReveal + " " + puzzleMasterGoalsData.claimStatus);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the same "target@reward@uIReveal@claimStatus" format joined by "&", with separators
     * only between entries; an empty list yields "".
     */
    private String parseGoalsDataToString() {
        try {
            StringBuilder goalsDataString = new StringBuilder();
            for (int i = 0; i < this.goalsData.size(); i++) {
                PuzzleMasterGoalsData puzzleMasterGoalsData = this.goalsData.get(i);
                goalsDataString.append(puzzleMasterGoalsData.target).append("@").append(puzzleMasterGoalsData.reward).append("@").append(puzzleMasterGoalsData.uIReveal).append("@").append(puzzleMasterGoalsData.claimStatus);
                if (i < this.goalsData.size() - 1) {
                    goalsDataString.append("&");
                }
            }
            return goalsDataString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Callers must invoke this before any other entry point has an effect. It returns at once
     * after a success, but re-runs every check after a failure.
     */
    public void init() {
        if (initDone) return;
        // State is loaded before the checks so that resetFeature sees the persisted
        // isStartedForDay and can clear a previously started day when the feature is off.
        loadData();
        // check on feature flag
        if (!Constants.GetIsPuzzleMasterEnabled()) {
            resetFeature();
            return;
        }
        // get experiment and block
        int chosenVariant = ExperimentManager.getInstance().getChosenVariant("puzzle_master");
        // Variant 0 is treated as "feature off" for this experiment, the same as a disabled flag.
        if (chosenVariant == 0) {
            resetFeature();
            return;
        }
        // runtime init
        if (!puzzleMasterRuntimeObj.init(chosenVariant)) {
            resetFeature();
            return;
        }
        // Must be set before the call below, since checkAndStartPuzzleMaster returns immediately
        // while initDone is false.
        initDone = true;
        // fromInit true makes the same-day path resend the stored goals to the game, or clear them
        // if the day was not started.
        handlePuzzleMasterFeature(Util.getCurrentTimeStamp(), true);
    }

    /**
     * Example: with minCohort 3 and minClears 10, a user on calendar day 3 at puzzle level 10
     * fails and one at level 11 passes. A minCohort of -1 disables the feature for everyone.
     */
    private boolean checkFeatureEligibilityForDay() {
        Logger.d("MireVikSDK", "PuzzleMaster: checkBaseFeatureEligibilityForDay: " +
                User.getInstance().userData.puzzleLevelNum + " " +
                User.getInstance().userData.calendarDay);
        if (puzzleMasterRuntimeObj.minCohort == -1 ||
                User.getInstance().userData.calendarDay < puzzleMasterRuntimeObj.minCohort)
            return false;
        return User.getInstance().userData.puzzleLevelNum > puzzleMasterRuntimeObj.minClears;
    }

    private boolean isViewedAfterAllGoalsCompletion() {
        // An empty list returns false, so viewing a day without goals never sets
        // viewedAfterAllGoalsCompleted.
        if (goalsData.isEmpty()) return false;
        for (PuzzleMasterGoalsData puzzleMasterGoalsData : goalsData) {
            // Only status 0 blocks. Goals waiting at status 1 count as completed even if they were
            // never claimed.
            if (puzzleMasterGoalsData.claimStatus == statusGoalNoClaim) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles two cases. On a new day, it grants pending rewards if configured, rebuilds or stops
     * the day and saves. On the same day it acts only when called from init.
     */
    private void checkAndStartPuzzleMaster(boolean fromInit) {
        if (!initDone) return;
        try {
            // Days are compared by their midnight timestamp, so any two calls within the same day
            // see equal values.
            long currentDayStartTimestamp = Util.getMidnightTimestamp();
            if (lastDayChecked != currentDayStartTimestamp) {
                Logger.d("MireVikSDK", "PuzzleMaster: checkAndStartPuzzleMaster: day change case: "
                        + isStartedForDay + " " + lastDayChecked + " " + currentDayStartTimestamp);
                // Auto-grant happens only for a day that was actually started and when the runtime
                // setting is exactly 1.
                if (isStartedForDay && puzzleMasterRuntimeObj.dayExpiryAutoGrant == 1) {
                    StringBuilder goalsRewardsData = new StringBuilder();
                    for (int i = 0; i < goalsData.size(); i++) {
                        PuzzleMasterGoalsData puzzleMasterGoalsData = goalsData.get(i);
                        // Only goals whose target was reached but not yet claimed are granted;
                        // statuses 0 and 2 are skipped.
                        if (puzzleMasterGoalsData.claimStatus == statusGoalReadyToClaim) {
                            goalsRewardsData.append(puzzleMasterGoalsData.reward).append("&");
                            if (puzzleMasterRuntimeObj.shouldFireTracking()) {
                                TrackerShared trackerShared = new TrackerShared();
                                trackerShared.parent = "feature";
                                trackerShared.s1 = "puzzle_master";
                                trackerShared.s2 = "reward_grant";
                                trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("puzzle_master"));
                                trackerShared.s7 = "" + i;
                                trackerShared.s8 = puzzleMasterGoalsData.reward;
                                trackerShared.s9 = numViewsDoneSinceLastTracking + "@" + numCloseDoneSinceLastTracking;
                                trackerShared.s10 = totalPuzzleMasterProgress + "";
                                TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
                                // Zeroing after each event makes every grant report the views and
                                // closes since the previous tracked event, not since the day
                                // began.
                                numViewsDoneSinceLastTracking = 0;
                                numCloseDoneSinceLastTracking = 0;
                            }
                        }
                    }
                    // Each reward is appended with a trailing "&", so the last character is cut.
                    // For example, rewards "r1" and "r2" build "r1&r2&" and the game receives
                    // "r1&r2".
                    if (goalsRewardsData.length() > 0) {
                        Logger.d("MireVikSDK", "PuzzleMaster: checkAndStartPuzzleMaster: day change case: rewards to grant"
                                + goalsRewardsData.substring(0, goalsRewardsData.length() - 1));
                        GameCallbacksManager.forwardUnityEvent(() ->
                                SdkManager.getInstance().gameCallbacks.sendPuzzleMasterExpiryRewards(goalsRewardsData.substring(0, goalsRewardsData.length() - 1)));
                    }
                }
                // Reset runs before lastDayChecked is assigned because reset zeroes it. Reset only
                // changes state when the old day was started.
                resetFeature();
                lastDayChecked = currentDayStartTimestamp;
                // Both branches notify the game with the new day's state. Only startFeature builds
                // goals.
                if (checkFeatureEligibilityForDay()) startFeature();
                else stopFeature();
                // Persists the new lastDayChecked so later calls on the same day skip this branch.
                saveData();
                return;
            }
            // When the day is unchanged and fromInit is false, nothing is sent or saved.
            if (fromInit) {
                Logger.d("MireVikSDK", "PuzzleMaster: checkAndStartPuzzleMaster: same day case");
                // A started day is resent to the game unchanged. Otherwise resetFeature does
                // nothing because the day is not started, and only the save below takes effect.
                if (isStartedForDay) resumeFeature();
                else resetFeature();
                saveData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on a started day. It clears day state and saves, but does not notify the game and
     * keeps shouldShowFtue, which survives across days.
     */
    private void resetFeature() {
        if (!isStartedForDay) return;
        isStartedForDay = false;
        lastDayChecked = 0;
        totalPuzzleMasterProgress = 0;
        currentGoalId = -1;
        currentGoalProgress = 0;
        goalsData = new ArrayList<>();
        lastViewedAt = 0;
        numGoalsCompletedSinceLastView = 0;
        numViewsDoneSinceLastTracking = 0;
        numCloseDoneSinceLastTracking = 0;
        viewedAfterAllGoalsCompleted = false;
        Logger.d("MireVikSDK", "PuzzleMaster: resetFeature done");
        saveData();
    }

    /**
     * Starts the day at goal 0 with zero progress and builds goals from the runtime lists. It then
     * sends goals_set tracking and pushes the full state to the game. Saving is left to the
     * caller.
     */
    private void startFeature() {
        try {
            isStartedForDay = true;
            currentGoalId = 0;
            currentGoalProgress = 0;
            totalPuzzleMasterProgress = 0;
            lastViewedAt = 0;
            numGoalsCompletedSinceLastView = 0;
            numViewsDoneSinceLastTracking = 0;
            numCloseDoneSinceLastTracking = 0;
            viewedAfterAllGoalsCompleted = false;
            goalsData = new ArrayList<>();
            List<Integer> puzzleMasterTargetsData = puzzleMasterRuntimeObj.getTargetsData();
            List<String> puzzleMasterRewardsData = puzzleMasterRuntimeObj.getRewardsData();
            // The goal count is the shortest of the three runtime lists. For example, 5 targets, 4
            // rewards and 6 reveal values give 4 goals, and the extra items are ignored.
            for (int i = 0; i < puzzleMasterTargetsData.size() && i < puzzleMasterRewardsData.size() && i < puzzleMasterRuntimeObj.rewardUIReveal.size(); i++) {
                PuzzleMasterGoalsData puzzleMasterGoalsData = new PuzzleMasterGoalsData();
                puzzleMasterGoalsData.target = puzzleMasterTargetsData.get(i);
                puzzleMasterGoalsData.reward = puzzleMasterRewardsData.get(i);
                puzzleMasterGoalsData.uIReveal = puzzleMasterRuntimeObj.rewardUIReveal.get(i);
                puzzleMasterGoalsData.claimStatus = statusGoalNoClaim;
                goalsData.add(puzzleMasterGoalsData);
            }
            // The goal string uses the same encoding as storage. Targets and rewards are also
            // joined with "&" for tracking fields s5 and s6.
            StringBuilder goalsDataStringForLogging = new StringBuilder();
            StringBuilder targets = new StringBuilder();
            StringBuilder rewards = new StringBuilder();
            for (int i = 0; i < goalsData.size(); i++) {
                PuzzleMasterGoalsData puzzleMasterGoalsData = goalsData.get(i);
                goalsDataStringForLogging.append(puzzleMasterGoalsData.target).append("@").append(puzzleMasterGoalsData.reward).append("@").append(puzzleMasterGoalsData.uIReveal).append("@").append(puzzleMasterGoalsData.claimStatus);
                targets.append(puzzleMasterGoalsData.target);
                rewards.append(puzzleMasterGoalsData.reward);
                if (i < goalsData.size() - 1) {
                    goalsDataStringForLogging.append("&");
                    targets.append("&");
                    rewards.append("&");
                }
            }
            Logger.d("MireVikSDK", "PuzzleMaster: startFeature: " + shouldShowFtue + " " + currentGoalProgress + " " + currentGoalId);
            Logger.d("MireVikSDK", "PuzzleMaster: startFeature: goals data: " + goalsDataStringForLogging);
            // Activity metrics are taken over the span between the midnight timestamps seven days
            // back and one day back.
            long sevenDAgoTimestampMidnight = Util.getDMinusNDaysMidnightTimestamp(7);
            long oneDayAgoTimestampMidnight = Util.getDMinusNDaysMidnightTimestamp(1);
            int ssTime = HistoricData.getInstance().getSessionTimeDataForDuration(sevenDAgoTimestampMidnight, oneDayAgoTimestampMidnight);
            int actions = HistoricData.getInstance().getGameActionDataForLBForDuration(sevenDAgoTimestampMidnight, oneDayAgoTimestampMidnight);
            int activeDays = HistoricData.getInstance().getNumDauDaysInDuration(sevenDAgoTimestampMidnight, oneDayAgoTimestampMidnight);
            if (puzzleMasterRuntimeObj.shouldFireTracking()) {
                TrackerShared trackerShared = new TrackerShared();
                trackerShared.parent = "feature";
                trackerShared.s1 = "puzzle_master";
                trackerShared.s2 = "goals_set";
                trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("puzzle_master"));

                // Session time, game actions and active days are packed into one field joined by
                // "_".
                trackerShared.s4 = ssTime + "_" + actions + "_" + activeDays;

                trackerShared.s5 = targets.toString();
                trackerShared.s6 = rewards.toString();
                TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
            }
            // The lambda reads the instance fields when it runs, not when it is queued, so the
            // game gets whatever values those fields hold at that moment.
            GameCallbacksManager.forwardUnityEvent(() ->
                    SdkManager.getInstance().gameCallbacks.sendPuzzleMasterData(lastDayChecked, shouldShowFtue, totalPuzzleMasterProgress, currentGoalProgress, currentGoalId, goalsDataStringForLogging.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the day for an ineligible user and tells the game with an empty goal string.
     * lastDayChecked is kept so the same day is not re-evaluated, and the caller saves.
     */
    private void stopFeature() {
        try {
            isStartedForDay = false;
            currentGoalId = -1;
            currentGoalProgress = 0;
            totalPuzzleMasterProgress = 0;
            goalsData = new ArrayList<>();
            lastViewedAt = 0;
            numGoalsCompletedSinceLastView = 0;
            numViewsDoneSinceLastTracking = 0;
            numCloseDoneSinceLastTracking = 0;
            viewedAfterAllGoalsCompleted = false;
            GameCallbacksManager.forwardUnityEvent(() ->
                    SdkManager.getInstance().gameCallbacks.sendPuzzleMasterData(lastDayChecked, shouldShowFtue, totalPuzzleMasterProgress, currentGoalProgress, currentGoalId, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes no state. It re-encodes the stored goals and sends the current state to the game,
     * for example after a restart on the same day.
     */
    private void resumeFeature() {
        try {
            StringBuilder goalsDataStringForLogging = new StringBuilder();
            for (int i = 0; i < goalsData.size(); i++) {
                PuzzleMasterGoalsData puzzleMasterGoalsData = goalsData.get(i);
                goalsDataStringForLogging.append(puzzleMasterGoalsData.target).append("@").append(puzzleMasterGoalsData.reward).append("@").append(puzzleMasterGoalsData.uIReveal).append("@").append(puzzleMasterGoalsData.claimStatus);
                if (i < goalsData.size() - 1) {
                    goalsDataStringForLogging.append("&");
                }
            }
            Logger.d("MireVikSDK", "PuzzleMaster: resumeFeature: " + shouldShowFtue + " " + currentGoalProgress + " " + currentGoalId);
            Logger.d("MireVikSDK", "PuzzleMaster: resumeFeature: goals data: " + goalsDataStringForLogging);
            GameCallbacksManager.forwardUnityEvent(() ->
                    SdkManager.getInstance().gameCallbacks.sendPuzzleMasterData(lastDayChecked, shouldShowFtue, totalPuzzleMasterProgress, currentGoalProgress, currentGoalId, goalsDataStringForLogging.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the day check first, so a day change has already rebuilt the goals before the auto-show
     * conditions are tested against them.
     */
    public void handlePuzzleMasterFeature(long currentTimestamp, boolean fromInit) {
        if (initDone) {
            checkAndStartPuzzleMaster(fromInit);
            try {
                boolean isAppPaused = SdkManager.getInstance().isAppPaused;
                // Auto-show needs a started day and a foreground app, and is suppressed for the
                // rest of the day once all goals were seen completed.
                if (isStartedForDay && !isAppPaused && !viewedAfterAllGoalsCompleted) {
                    Logger.d("MireVikSDK", "PuzzleMaster: handlePuzzleMasterFeature: auto-triggers logic: " + lastViewedAt + " " + currentTimestamp + " " + (currentTimestamp - lastViewedAt) + " " + numGoalsCompletedSinceLastView);
                    // Example: cooldown 3600, lastViewedAt 1000, current 4700 gives 3700 ≥ 3600,
                    // so it triggers. A cooldown of 0 or less disables this trigger.
                    boolean autoShowCooldownTriggered = puzzleMasterRuntimeObj.autoShowCooldown > 0 && (currentTimestamp - lastViewedAt) >= puzzleMasterRuntimeObj.autoShowCooldown;
                    // Example: a threshold of 2 triggers once two goal completions have been
                    // reported since the last view. A threshold of 0 or less disables this
                    // trigger.
                    boolean autoShowGoalsCompletedTriggered = puzzleMasterRuntimeObj.autoShowDeltaGoalsCompletion > 0 && numGoalsCompletedSinceLastView >= puzzleMasterRuntimeObj.autoShowDeltaGoalsCompletion;
                    // Nothing here updates lastViewedAt or the completion count. The request
                    // repeats on every later call until onPuzzleMasterScreenViewed resets them.
                    if (autoShowCooldownTriggered || autoShowGoalsCompletedTriggered) {
                        GameCallbacksManager.forwardUnityEvent(() ->
                                SdkManager.getInstance().gameCallbacks.sendPuzzleMasterAutoTrigger());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onPuzzleMasterFtueViewed() {
        if (!isStartedForDay || !initDone) return;

        // Kept in memory only. It is written to storage the next time saveData runs.
        this.shouldShowFtue = false;
        Logger.d("MireVikSDK", "PuzzleMaster: onPuzzleMasterFtueViewed");
    }

    /**
     * Restarts both auto-show measures, the cooldown from now and the completion count from zero,
     * and counts one view for tracking. It does not save by itself.
     */
    public void onPuzzleMasterScreenViewed() {
        if (isStartedForDay && initDone) {

            lastViewedAt = Util.getCurrentTimeStamp();
            numGoalsCompletedSinceLastView = 0;
            numViewsDoneSinceLastTracking++;
            // Once set, this stays true until the day is reset, restarted or stopped, even if
            // later views find unfinished goals.
            if (isViewedAfterAllGoalsCompletion()) {
                viewedAfterAllGoalsCompleted = true;
            }
            Logger.d("MireVikSDK", "PuzzleMaster: onPuzzleMasterScreenViewed");
        }
    }

    /**
     * Copies the game's progress and claim statuses into the day's state, fires reward_grant for
     * each goal newly moved from 1 to 2, counts one close, and saves.
     */
    public void onPuzzleMasterScreenClosed(int totalPuzzleMasterProgress, int currentGoalProgress, int currentGoalId, String goalsDataString) {
        if (isStartedForDay && initDone) {
            try {
                this.totalPuzzleMasterProgress = totalPuzzleMasterProgress;
                this.currentGoalProgress = currentGoalProgress;
                this.currentGoalId = currentGoalId;
                numCloseDoneSinceLastTracking++;
                // Statuses are matched to goals by index. A shorter list leaves later goals
                // unchanged, and extra entries are ignored.
                List<Integer> puzzleMasterGoalsDataClaimStatusToBe = Util.parseStringToIntList(goalsDataString, "&");
                for (int i = 0; i < goalsData.size() && i < puzzleMasterGoalsDataClaimStatusToBe.size(); i++) {
                    // The old status is read before it is overwritten below. Swapping these steps
                    // would hide every 1-to-2 move and suppress reward tracking.
                    if (goalsData.get(i).claimStatus == statusGoalReadyToClaim && puzzleMasterGoalsDataClaimStatusToBe.get(i) == statusGoalClaimed) {
                        if (puzzleMasterRuntimeObj.shouldFireTracking()) {
                            TrackerShared trackerShared = new TrackerShared();
                            trackerShared.parent = "feature";
                            trackerShared.s1 = "puzzle_master";
                            trackerShared.s2 = "reward_grant";
                            trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("puzzle_master"));
                            trackerShared.s7 = "" + i;
                            trackerShared.s8 = goalsData.get(i).reward;
                            trackerShared.s9 = numViewsDoneSinceLastTracking + "@" + numCloseDoneSinceLastTracking;
                            trackerShared.s10 = this.totalPuzzleMasterProgress + "";
                            TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
                            numViewsDoneSinceLastTracking = 0;
                            numCloseDoneSinceLastTracking = 0;
                        }
                    }
                    // Any integer the game sends is stored as the new status; the three known
                    // values are not enforced.
                    goalsData.get(i).claimStatus = puzzleMasterGoalsDataClaimStatusToBe.get(i);
                }
                Logger.d("MireVikSDK", "PuzzleMaster: onPuzzleMasterScreenClosed");
                saveData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records a goal completion. If the goal id advanced, it fires goal_complete, then copies
     * progress and statuses as the close handler does and saves.
     */
    public void onGoalCompleted(int totalPuzzleMasterProgress, int currentGoalProgress, int currentGoalId, String goalsDataString) {
        if (isStartedForDay && initDone) {
            try {
                // Example: stored id 1 and reported id 2 fire goal_complete for goal 1 with the
                // total from before this call. Equal or lower ids fire nothing.
                if (this.currentGoalId < currentGoalId) {
                    if (puzzleMasterRuntimeObj.shouldFireTracking()) {
                        TrackerShared trackerShared = new TrackerShared();
                        trackerShared.parent = "feature";
                        trackerShared.s1 = "puzzle_master";
                        trackerShared.s2 = "goal_complete";
                        trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("puzzle_master"));
                        trackerShared.s7 = "" + this.currentGoalId;
                        trackerShared.s9 = numViewsDoneSinceLastTracking + "@" + numCloseDoneSinceLastTracking;
                        trackerShared.s10 = this.totalPuzzleMasterProgress + "";
                        TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
                        numViewsDoneSinceLastTracking = 0;
                        numCloseDoneSinceLastTracking = 0;
                    }
                }
                // Overwritten only after the event above, so that event carries the previous goal
                // id and total.
                this.totalPuzzleMasterProgress = totalPuzzleMasterProgress;
                this.currentGoalProgress = currentGoalProgress;
                this.currentGoalId = currentGoalId;
                // Counts calls, not goals. A report that skips ahead two goals still adds one.
                numGoalsCompletedSinceLastView++;
                List<Integer> puzzleMasterGoalsDataClaimStatusToBe = Util.parseStringToIntList(goalsDataString, "&");
                for (int i = 0; i < goalsData.size() && i < puzzleMasterGoalsDataClaimStatusToBe.size(); i++) {
                    if (goalsData.get(i).claimStatus == statusGoalReadyToClaim && puzzleMasterGoalsDataClaimStatusToBe.get(i) == statusGoalClaimed) {
                        if (puzzleMasterRuntimeObj.shouldFireTracking()) {
                            TrackerShared trackerShared = new TrackerShared();
                            trackerShared.parent = "feature";
                            trackerShared.s1 = "puzzle_master";
                            trackerShared.s2 = "reward_grant";
                            trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("puzzle_master"));
                            trackerShared.s7 = "" + i;
                            trackerShared.s8 = goalsData.get(i).reward;
                            trackerShared.s9 = numViewsDoneSinceLastTracking + "@" + numCloseDoneSinceLastTracking;
                            trackerShared.s10 = this.totalPuzzleMasterProgress + "";
                            TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
                            numViewsDoneSinceLastTracking = 0;
                            numCloseDoneSinceLastTracking = 0;
                        }
                    }
                    goalsData.get(i).claimStatus = puzzleMasterGoalsDataClaimStatusToBe.get(i);
                }
                Logger.d("MireVikSDK", "PuzzleMaster: onGoalCompleted");
                saveData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same progress and status copy as the close handler, including reward_grant tracking. It
     * leaves the view, close and completion counters unchanged.
     */
    public void saveDataFromUnity(int totalPuzzleMasterProgress, int currentGoalProgress, int currentGoalId, String goalsDataString) {
        if (isStartedForDay && initDone) {
            try {
                this.totalPuzzleMasterProgress = totalPuzzleMasterProgress;
                this.currentGoalProgress = currentGoalProgress;
                this.currentGoalId = currentGoalId;
                List<Integer> puzzleMasterGoalsDataClaimStatusToBe = Util.parseStringToIntList(goalsDataString, "&");
                for (int i = 0; i < goalsData.size() && i < puzzleMasterGoalsDataClaimStatusToBe.size(); i++) {
                    if (goalsData.get(i).claimStatus == statusGoalReadyToClaim && puzzleMasterGoalsDataClaimStatusToBe.get(i) == statusGoalClaimed) {
                        if (puzzleMasterRuntimeObj.shouldFireTracking()) {
                            TrackerShared trackerShared = new TrackerShared();
                            trackerShared.parent = "feature";
                            trackerShared.s1 = "puzzle_master";
                            trackerShared.s2 = "reward_grant";
                            trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("puzzle_master"));
                            trackerShared.s7 = "" + i;
                            trackerShared.s8 = goalsData.get(i).reward;
                            trackerShared.s9 = numViewsDoneSinceLastTracking + "@" + numCloseDoneSinceLastTracking;
                            trackerShared.s10 = this.totalPuzzleMasterProgress + "";
                            TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
                            numViewsDoneSinceLastTracking = 0;
                            numCloseDoneSinceLastTracking = 0;
                        }
                    }
                    goalsData.get(i).claimStatus = puzzleMasterGoalsDataClaimStatusToBe.get(i);
                }
                Logger.d("MireVikSDK", "PuzzleMaster: saveDataFromUnity");
                saveData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
