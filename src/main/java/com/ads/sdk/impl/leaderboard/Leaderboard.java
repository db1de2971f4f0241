/*
 * Runs a timed leaderboard in which the user's score competes against simulated bots, moving each
 * board through ready, running, ended and expired states and reporting each state to the game
 * through GameCallbacksManager and SdkManager callbacks. init loads the stored state, then
 * postLoad gates the feature on a config flag, an experiment variant and LeaderBoardRuntime
 * settings, and checkEligibility then lets checkAndUpdateLBStatus drive the cycle. When a board
 * starts, each bot gets a goal derived from recent HistoricData and a schedule of timed score
 * additions, and refreshLB later applies the additions that have come due. The single instance's
 * fields are persisted as one SharedPreference group by saveData. canStartNextLB holds back the
 * next cycle until the game reports that its end or expiry flow is done.
 */
package com.ads.sdk.impl.leaderboard;

import android.content.SharedPreferences;
import android.util.Pair;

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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class Leaderboard {

    /**
     * Holds the single instance; volatile so the double-checked locking in getInstance never hands
     * another thread a partly built object.
     */
    private static volatile Leaderboard leaderboardObj = null;

    /**
     * Supplies the tuning values read throughout (sizes, durations, weights, rewards); its
     * init(variant) must succeed in postLoad before any leaderboard logic runs.
     */
    private final LeaderBoardRuntime leaderBoardRuntimeObj;

    /**
     * Set only after loadData has read the stored values; saveData does nothing until then, so
     * defaults never overwrite stored data.
     */
    private boolean localDataLoaded;
    /**
     * Set only when postLoad passes all feature gates; until then each init call reloads and
     * re-gates.
     */
    private boolean initDone;
    /**
     * Once true it stays true for this instance, since nothing clears it; the status, start,
     * refresh, end and expiry methods return early while it is false.
     */
    private boolean isEligible;

    /**
     * Cycle counter starting at 1; checkAndUpdateLBStatus adds 1 each time an expired board goes
     * back to ready, and it is sent with every status callback and tracking event.
     */
    private int lbId;
    /**
     * Holds one of the four status constants below; persisted under "status".
     */
    private int lbStatus;
    private long lbStartTime;
    /**
     * lbStartTime plus lbDuration; checkAndUpdateLBStatus calls endLB once this time is reached.
     */
    private long lbEndTime;
    /**
     * End of the window in which an ended board is still shown; set at start to lbEndTime +
     * lbCooldown - lbPreStartTime, which with the same config equals nextLBStartTime -
     * lbPreStartTime once expireLB sets nextLBStartTime.
     */
    private long lbExpiryTime;
    private long lbDuration;
    /**
     * Earliest start of the next board; expireLB sets it to the old lbEndTime plus lbCooldown, and
     * startLeaderboard zeroes it.
     */
    private long nextLBStartTime;

    /**
     * Last time the game reported the leaderboard screen as viewed; compared with
     * lbAutoShowCooldown to decide whether the game should auto-show the board.
     */
    private long lastLBViewedAt;

    /**
     * Simulated competitors with ids 1 to lbSize-1; id 0 is reserved for the user in ranking and
     * progress strings.
     */
    private List<Bot> botsData;

    /**
     * User score for the running board; updateUserProgressInLeaderboard adds to it only while
     * lbStatus is running.
     */
    private int userProgress;
    /**
     * userProgress as of the last refresh; refreshLB reports the difference as the user's gain
     * since then.
     */
    private int lastSyncUserProgressToGame;
    /**
     * Time of the last refresh; it is not persisted, so after a restart it is 0 and the first
     * status check on a running board refreshes at once.
     */
    private long lastLBRefreshedAt;

    /**
     * Cleared while the game shows an end or expiry flow and set again by onLBResetDoneByGame;
     * while false no new board is started, offered or counted down.
     */
    private volatile boolean canStartNextLB;

    //Status values of the LB.
    private final int statusReadyToStart = 0;
    private final int statusRunning = 1;
    private final int statusEnded = 2;
    private final int statusExpired = 3;


    private Leaderboard() {
        localDataLoaded = false;
        initDone = false;
        isEligible = false;

        lbId = 1;
        lbStatus = statusReadyToStart;
        lbStartTime = 0L;
        lbEndTime = 0L;
        lbExpiryTime = 0L;
        lbDuration = 0L;
        nextLBStartTime = 0L;

        lastLBViewedAt = 0L;

        botsData = new ArrayList<>();

        userProgress = 0;
        lastSyncUserProgressToGame = 0;
        lastLBRefreshedAt = 0L;

        canStartNextLB = true;

        leaderBoardRuntimeObj = new LeaderBoardRuntime();
    }


    public static Leaderboard getInstance() {
        if (leaderboardObj == null) {
            synchronized (Leaderboard.class) {
                if (leaderboardObj == null) {
                    leaderboardObj = new Leaderboard();
                }
            }
        }
        return leaderboardObj;
    }


    //================================= LOCAL DATA RELATED ======================================== //

    private void loadData() {
        // The reads and postLoad both run inside the task given to GameCallbacksManager.execute,
        // so postLoad always sees the loaded values.
        try {
            GameCallbacksManager.execute(() -> {
                SharedPreference sharedPreference = SharedPreference.getInstance();
                lbId = sharedPreference.getInt(SharedPreference.PrefType.LEADERBOARD, "id", 1);
                lbStatus = sharedPreference.getInt(SharedPreference.PrefType.LEADERBOARD, "status", 0);
                lbStartTime = sharedPreference.getLong(SharedPreference.PrefType.LEADERBOARD, "startTime", 0L);
                lbEndTime = sharedPreference.getLong(SharedPreference.PrefType.LEADERBOARD, "endTime", 0L);
                lbExpiryTime = sharedPreference.getLong(SharedPreference.PrefType.LEADERBOARD, "expiryTime", 0L);
                lbDuration = sharedPreference.getLong(SharedPreference.PrefType.LEADERBOARD, "duration", 0L);
                nextLBStartTime = sharedPreference.getLong(SharedPreference.PrefType.LEADERBOARD, "nextLBStartTime", 0L);
                lastLBViewedAt = sharedPreference.getLong(SharedPreference.PrefType.LEADERBOARD, "lastUIViewAt", 0L);
                userProgress = sharedPreference.getInt(SharedPreference.PrefType.LEADERBOARD, "userProgress", 0);
                lastSyncUserProgressToGame = sharedPreference.getInt(SharedPreference.PrefType.LEADERBOARD, "lastSyncUserProgressToGame", 0);
                // Defaults to true so a first launch is not held waiting for a game reset.
                canStartNextLB = sharedPreference.getBoolean(SharedPreference.PrefType.LEADERBOARD, "canStartNextLB", true);

                loadBotsDataFromString();

                Logger.d("MireVikSDK", "Leaderboard: loadData: lbId: " + lbId);
                Logger.d("MireVikSDK", "Leaderboard: loadData: lbStatus: " + lbStatus);
                Logger.d("MireVikSDK", "Leaderboard: loadData: lBStartTime: " + lbStartTime);
                Logger.d("MireVikSDK", "Leaderboard: loadData: lbEndTime: " + lbEndTime);
                Logger.d("MireVikSDK", "Leaderboard: loadData: lbExpiryTime: " + lbExpiryTime);
                Logger.d("MireVikSDK", "Leaderboard: loadData: lBDuration: " + lbDuration);
                Logger.d("MireVikSDK", "Leaderboard: loadData: nextLBStartTime: " + nextLBStartTime);
                Logger.d("MireVikSDK", "Leaderboard: loadData: lastLBViewedAt: " + lastLBViewedAt);
                Logger.d("MireVikSDK", "Leaderboard: loadData: userProgress: " + userProgress);
                Logger.d("MireVikSDK", "Leaderboard: loadData: lastSyncUserProgressToGame: " + lastSyncUserProgressToGame);
                Logger.d("MireVikSDK", "Leaderboard: loadData: canStartNextLB: " + canStartNextLB);
                for (Bot bot : botsData) {
                    Logger.d("MireVikSDK", "Leaderboard: loadData: botScores: " + bot.botId + " " + bot.progress + " " + bot.relativeTimeAndScore);
                }

                // Must be set before postLoad, because postLoad's resetFeature calls saveData,
                // which does nothing until this flag is true.
                localDataLoaded = true;
                postLoad();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes every persisted field in one batch; lastLBRefreshedAt, initDone and isEligible are
     * not stored and are rebuilt on each launch.
     */
    public void saveData() {
        if (localDataLoaded == false) return;

        try {
            SharedPreference.getInstance().batchUpdate(SharedPreference.PrefType.LEADERBOARD, (editor) -> {
                editor.putInt("id", lbId);
                editor.putInt("status", lbStatus);
                editor.putLong("startTime", lbStartTime);
                editor.putLong("endTime", lbEndTime);
                editor.putLong("expiryTime", lbExpiryTime);
                editor.putLong("duration", lbDuration);
                editor.putLong("nextLBStartTime", nextLBStartTime);
                editor.putLong("lastUIViewAt", lastLBViewedAt);
                editor.putInt("userProgress", userProgress);
                editor.putInt("lastSyncUserProgressToGame", lastSyncUserProgressToGame);
                editor.putBoolean("canStartNextLB", canStartNextLB);

                // Bot entries go into the same batch, so they are committed together with
                // "numBots".
                parseBotsDataToString(editor);
            });

            Logger.d("MireVikSDK", "Leaderboard: saveData: lBId: " + lbId);
            Logger.d("MireVikSDK", "Leaderboard: saveData: lbStatus: " + lbStatus);
            Logger.d("MireVikSDK", "Leaderboard: saveData: lBStartTime: " + lbStartTime);
            Logger.d("MireVikSDK", "Leaderboard: saveData: lbEndTime: " + lbEndTime);
            Logger.d("MireVikSDK", "Leaderboard: saveData: lbExpiryTime: " + lbExpiryTime);
            Logger.d("MireVikSDK", "Leaderboard: saveData: lBDuration: " + lbDuration);
            Logger.d("MireVikSDK", "Leaderboard: saveData: nextLBStartTime: " + nextLBStartTime);
            Logger.d("MireVikSDK", "Leaderboard: saveData: lastLBViewedAt: " + lastLBViewedAt);
            Logger.d("MireVikSDK", "Leaderboard: saveData: userProgress: " + userProgress);
            Logger.d("MireVikSDK", "Leaderboard: saveData: lastSyncUserProgressToGame: " + lastSyncUserProgressToGame);
            Logger.d("MireVikSDK", "Leaderboard: saveData: canStartNextLB: " + canStartNextLB);
            Logger.d("MireVikSDK", "Leaderboard: saveData: numBots: " + botsData.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds botsData from "numBots" and the keys "bot1" to "botN"; entries that are missing or
     * have fewer than four colon-separated fields are skipped.
     */
    private void loadBotsDataFromString() {
        botsData = new ArrayList<>();
        // A parse failure ends the loop but keeps the bots already added, because the new list was
        // assigned before the try.
        try {
            SharedPreference sharedPreference = SharedPreference.getInstance();
            int numBots = sharedPreference.getInt(SharedPreference.PrefType.LEADERBOARD, "numBots", 0);

            for (int bI = 1; bI <= numBots; bI++) {
                String dataStr = sharedPreference.getString(SharedPreference.PrefType.LEADERBOARD, "bot" + bI, null);
                if (dataStr != null) {
                    // The -1 limit keeps a trailing empty field, so a bot with an empty pending
                    // schedule, such as "2:40:0.55:", still splits into four parts.
                    String[] split = dataStr.split(":", -1);
                    if (split.length >= 4) {
                        Bot tempBot = new Bot(Integer.parseInt(split[0]));
                        tempBot.progress = Integer.parseInt(split[1]);
                        tempBot.engagementId = Double.parseDouble(split[2]);
                        // Field 3 is the pending schedule: "@" between entries and "_" between
                        // relative seconds and score, for example "3660_5@7320_10".
                        tempBot.relativeTimeAndScore = Util.parseStringToPairList(split[3], "@", "_", Integer::parseInt, Integer::parseInt);
                        botsData.add(tempBot);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves each bot under "bot" + botId, while loading reads "bot1" to "botN" by position; the
     * two agree because startLeaderboard numbers the bots 1 to N consecutively.
     */
    private void parseBotsDataToString(SharedPreferences.Editor editor) {
        try {
            editor.putInt("numBots", botsData.size());

            //Per bot data format:
            //bot id:bot progress:bot eng id:relativeSeconds_score@relativeSeconds_score...

            DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));

            for (int bI = 0; bI < botsData.size(); bI++) {
                Bot bot = botsData.get(bI);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(bot.botId).append(":");
                stringBuilder.append(bot.progress).append(":");
                stringBuilder.append(df.format(bot.engagementId)).append(":");
                int size = bot.relativeTimeAndScore.size();
                for (int bS = 0; bS < size; bS++) {
                    Pair<Integer, Integer> tPair = bot.relativeTimeAndScore.get(bS);
                    stringBuilder.append(tPair.first).append("_").append(tPair.second);
                    // "@" goes only between entries, never after the last one, matching the split
                    // used when loading.
                    if (bS < size - 1) {
                        stringBuilder.append("@");
                    }
                }
                editor.putString("bot" + bot.botId, stringBuilder.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //================================= LOGIC ============================================== //


    public void init() {
        // Only a successful postLoad sets initDone, so a disabled or ineligible load is retried on
        // each init call.
        if (initDone == true) return;
        loadData();
    }


    /**
     * Each failed gate calls resetFeature, which wipes any stored board, so turning the feature
     * off discards progress instead of pausing it.
     */
    private void postLoad() {
        if (Constants.GetIsLeaderboardEnabled() == false) {
            resetFeature();
            return;
        }

        int variant = ExperimentManager.getInstance().getChosenVariant("leaderboard");
        // Variant 0 is treated as the feature being off for this user.
        if (variant == 0) {
            resetFeature();
            return;
        }

        boolean status = leaderBoardRuntimeObj.init(variant);
        if (status == false) {
            resetFeature();
            return;
        }

        //Send user variant call to game.
        GameCallbacksManager.forwardUnityEvent(() -> {
            SdkManager.getInstance().gameCallbacks.sendLeaderboardVariantUserStatus();
        });

        // initDone must be set before checkEligibility, which returns at once without it.
        initDone = true;
        checkEligibility();
    }


    private void checkEligibility() {
        if (initDone == false) return;
        if (isEligible == true) return;

        Logger.d("MireVikSDK", "Leaderboard: checkEligibility: " + User.getInstance().userData.calendarDay + " " + User.getInstance().userData.puzzleLevelNum);

        // A minCohort of -1 turns the feature off; otherwise the user's calendarDay must be at
        // least minCohort.
        if (leaderBoardRuntimeObj.minCohort == -1 || User.getInstance().userData.calendarDay < leaderBoardRuntimeObj.minCohort) {
            resetFeature();
            return;
        }

        // Requires strictly more clears than minClears: with minClears 10, level 10 resets the
        // feature and level 11 passes.
        if (User.getInstance().userData.puzzleLevelNum <= leaderBoardRuntimeObj.minClears) {
            resetFeature();
            return;
        }

        isEligible = true;
        // Runs the status machine straight away with flagSendToGame true, so the game learns the
        // current state.
        checkAndUpdateLBStatus(Util.getCurrentTimeStamp(), true);
    }


    /**
     * Returns every board field to its constructor value and persists it; canStartNextLB, initDone
     * and isEligible are left unchanged.
     */
    private void resetFeature() {
        lbId = 1;
        lbStatus = statusReadyToStart;
        lbStartTime = 0L;
        lbEndTime = 0L;
        lbExpiryTime = 0L;
        lbDuration = 0L;
        nextLBStartTime = 0L;

        lastLBViewedAt = 0L;

        botsData = new ArrayList<>();

        userProgress = 0;
        lastSyncUserProgressToGame = 0;
        lastLBRefreshedAt = 0L;

        Logger.d("MireVikSDK", "Leaderboard: resetFeature: done");
        saveData();
    }


    /**
     * Skips a running board. With auto opt-in the board starts at once; otherwise the game is
     * asked and answers through callToStartLeaderboardFromGame. Both paths require canStartNextLB.
     */
    private void checkAndStartLB(long currentTimestamp) {
        if (isEligible == false) return;

        if (lbStatus == statusRunning) {
            Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: not starting: statusRunning");
            return;
        }

        if (leaderBoardRuntimeObj.lbAutoOptIn == 1) {
            if (canStartNextLB == true) {
                startLeaderboard(currentTimestamp);
            }
        } else {
            if (canStartNextLB == true) {
                GameCallbacksManager.forwardUnityEvent(() -> {
                    SdkManager.getInstance().gameCallbacks.askToStartLeaderboard(lbId);
                });
            }
        }
    }


    /**
     * Sets the timing, creates the bots and picks each bot's goal from history and config, then in
     * a GameCallbacksManager task builds each bot's score schedule, reports to the game and saves.
     */
    private void startLeaderboard(long currentTimestamp) {
        if (isEligible == false) return;

        if (lbStatus == statusRunning) {
            return;
        }

        lbStatus = statusRunning;

        lbDuration = leaderBoardRuntimeObj.lbDuration;
        // Bot schedule offsets are relative to this value, and refreshLB measures them from the
        // hour start of lbStartTime.
        lbStartTime = Util.getHourStartTimestamp(currentTimestamp);
        lbEndTime = lbStartTime + lbDuration;
        // With lbDuration 86400, lbCooldown 7200 and lbPreStartTime 1800, lbEndTime is the start
        // plus 86400 and lbExpiryTime is lbEndTime plus 5400.
        lbExpiryTime = lbEndTime + leaderBoardRuntimeObj.lbCooldown - leaderBoardRuntimeObj.lbPreStartTime;

        nextLBStartTime = 0L;

        lastLBViewedAt = 0L;

        lastLBRefreshedAt = currentTimestamp;
        userProgress = 0;
        lastSyncUserProgressToGame = 0;

        botsData = new ArrayList<>();
        // One slot of lbSize belongs to the user, so lbSize 10 gives bots 1 to 9, and an lbSize of
        // 1 or less creates no bots.
        int leaderBoardSize = leaderBoardRuntimeObj.lbSize - 1;//-1 for user.
        int startBotId = 1;// 0 is user id
        while (leaderBoardSize > 0) {
            // Each bot's engagementId comes from Util.getRandomDoubleInRange between 0.01 and 1.0;
            // higher values map to lower pnProbData rows below.
            double engId = Util.getRandomDoubleInRange(0.01, 1.0, 2, true);
            Bot bot = new Bot(startBotId);
            bot.engagementId = engId;
            botsData.add(bot);
            leaderBoardSize--;
            startBotId++;
        }
        for (Bot bot : botsData) {
            Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: bots populated data: " + bot.botId + " " + bot.progress + " " + bot.engagementId);
        }

        // prob selects a goal bucket, the first goalProbData threshold at or above it: with
        // thresholds [0.5, 0.8, 1.0] and prob 0.63 the loop stops at index 1.
        double prob = Util.getRandomDoubleInRange(0.0, 1.0, 2, true);

        int goalLevelIdx = 0;//Falls back to the first bucket if no bucket matches.
        int size = leaderBoardRuntimeObj.goalProbData.size();
        for (int gP = 0; gP < size; gP++) {
            if (prob <= leaderBoardRuntimeObj.goalProbData.get(gP)) {
                goalLevelIdx = gP;
                break;
            }
        }
        Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: goalBucket: " + goalLevelIdx + " " + prob);

        for (Bot bot : botsData) {
            // The engagementId is rounded up to a tenth and turned into a row index: 0.73 rounds
            // to 0.8, giving (100 - 80) / 10 = 2, while 1.0 gives 0 and 0.01 gives 9. Indexes past
            // the table use its last row.
            int engIdx = (int) ((100.0 - (int) Math.ceil(bot.engagementId * 10.0) / 10.0 * 100.0) / 10.0);
            if (engIdx >= leaderBoardRuntimeObj.pnProbData.size()) {
                engIdx = leaderBoardRuntimeObj.pnProbData.size() - 1;
            }

            Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: engagementId index: " + engIdx);

            int levelIdx = goalLevelIdx;
            // A row shorter than the chosen goal bucket falls back to its first entry.
            if (goalLevelIdx >= leaderBoardRuntimeObj.pnProbData.get(engIdx).size()) {
                levelIdx = 0;
            }

            // Each entry is "low_high" and the multiplier is drawn from that range; an entry that
            // does not split into exactly two parts leaves goalMultiplier unchanged.
            String dir = leaderBoardRuntimeObj.pnProbData.get(engIdx).get(levelIdx);
            String[] split = dir.split("_");

            Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: engagementId range: " + Arrays.toString(split));

            if (split.length == 2) {
                double multFactor = Util.getRandomDoubleInRange(Double.parseDouble(split[0]), Double.parseDouble(split[1]), 2, true);
                bot.goalMultiplier = multFactor;
                Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: engagementId bot.goalMultiplier: " + bot.goalMultiplier);
            }
        }

        // History spans Util.getDMinusNDaysMidnightTimestamp(7) to (1); totalDauDaysReal is at
        // least 1, so the divisions that use it never divide by zero.
        long startTimestamp = Util.getDMinusNDaysMidnightTimestamp(7);
        long endTimestamp = Util.getDMinusNDaysMidnightTimestamp(1);


        int totalSessionsLast7days = HistoricData.getInstance().getSessionTimeDataForDuration(startTimestamp, endTimestamp);
        int totalActionsLast7days = HistoricData.getInstance().getGameActionDataForLBForDuration(startTimestamp, endTimestamp);
        int totalDauDays = HistoricData.getInstance().getNumDauDaysInDuration(startTimestamp, endTimestamp);
        int totalDauDaysReal = totalDauDays;
        if (totalDauDays <= 0) {
            totalDauDaysReal = 1;
        }

        //Used only to pick the engagement per day weight.
        int avgSessionTimeRealDays = (int) Math.ceil(totalSessionsLast7days / (double) totalDauDaysReal);

        // staticGoals holds [flag, default session time, default actions]; the defaults are kept
        // when the flag is 1 or when no active days were recorded.
        int staticGoalFlag = leaderBoardRuntimeObj.staticGoals.get(0);
        int avgSessionTimeLast7days = leaderBoardRuntimeObj.staticGoals.get(1);
        int avgActionsLast7days = leaderBoardRuntimeObj.staticGoals.get(2);

        //Static goals are used when flagged or when there is no historic data.
        if (staticGoalFlag != 1 && totalDauDays != 0) {
            avgSessionTimeLast7days = (int) Math.ceil(totalSessionsLast7days / (double) totalDauDays);
            avgActionsLast7days = (int) Math.ceil(totalActionsLast7days / (double) totalDauDays);
        }
        Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: avgSessionTime: " + avgSessionTimeLast7days);
        Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: avgActions: " + avgActionsLast7days);

        // engagementPerDayWeight is a list of (threshold, weight); the scan from index 1 takes the
        // weight just before the first threshold above the average. With
        // [(0,1.0),(600,1.2),(1800,1.5)], 900 gives 1.2, 300 gives 1.0 and 3000 falls through to
        // 1.5; the first threshold is never compared.
        double enggPerDayWeight = leaderBoardRuntimeObj.engagementPerDayWeight.get(leaderBoardRuntimeObj.engagementPerDayWeight.size() - 1).second;
        for (int eD = 1; eD < leaderBoardRuntimeObj.engagementPerDayWeight.size(); eD++) {
            if (avgSessionTimeRealDays < leaderBoardRuntimeObj.engagementPerDayWeight.get(eD).first) {
                enggPerDayWeight = leaderBoardRuntimeObj.engagementPerDayWeight.get(eD - 1).second;
                break;
            }
        }
        Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: enggPerDayWeight: " + enggPerDayWeight);


        // riWeight is indexed by active days minus one, so 3 days uses index 2; more days than
        // entries use index 0.
        double riWeight = leaderBoardRuntimeObj.riWeight.get(0);
        if (totalDauDaysReal <= leaderBoardRuntimeObj.riWeight.size()) {
            riWeight = leaderBoardRuntimeObj.riWeight.get(totalDauDaysReal - 1);
        }
        Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: riWeight: " + riWeight);


        // Worked example: average session 1800 s, multiplier 1.2, weights 1.0 and 0.8 and 5 days
        // give a factor of 4.8, so activeHours = ceil(8640 / 3600) = 3, and 50 average actions
        // give actionsTotal = 240.
        for (Bot bot : botsData) {
            //Bot goal scaled by its multiplier, engagement weight, ri weight and active days.
            bot.activeHours = (int) Math.ceil(avgSessionTimeLast7days * (bot.goalMultiplier * enggPerDayWeight * riWeight * totalDauDaysReal) / 3600.0);
            bot.actionsTotal = (int) Math.ceil(avgActionsLast7days * (bot.goalMultiplier * enggPerDayWeight * riWeight * totalDauDaysReal));

            // Raised to at least 1 hour, then capped at botActiveTimePercent of the board's hours
            // (50 percent of 86400 s caps at 12); the cap is applied last, so it wins even when it
            // is below 1.
            bot.activeHours = Math.max(1, bot.activeHours);
            int maxActivePercent = (int) Math.ceil((leaderBoardRuntimeObj.botActiveTimePercent / 100.0) * lbDuration / (3600.0));
            if (bot.activeHours > maxActivePercent) {
                bot.activeHours = maxActivePercent;
            }

            Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: playtime for each bot: " + bot.botId + " " + bot.activeHours + " " + bot.actionsTotal + " " + totalSessionsLast7days);
        }

        // Only startHour drives the logic below; startMinute and endMinute are only logged.
        Calendar startCalendar = Util.getCalendarOfDay(lbStartTime);
        Calendar endCalendar = Util.getCalendarOfDay(lbEndTime);
        int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
        int startMinute = startCalendar.get(Calendar.MINUTE);
        int endMinute = endCalendar.get(Calendar.MINUTE);
        Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: calendars: " + startHour + " " + startMinute + " " + endMinute);
        int hStartT = startHour;

        // Lists hour offsets from the board start, each repeated by its weight, for the random
        // hour picks made in the task.
        List<Integer> weightedHoursDist = new ArrayList<>();
        // Board length in whole hours, so 86400 s gives 24; the cast applies to lbDuration before
        // the division.
        int hN = (int) lbDuration / 3600;
        if (leaderBoardRuntimeObj.switchV2 == false) {
            int idx = 0;
            while (hN > 0) {
                // Wall-clock hours 6 to 10 and 17 to 23 count three times: a board starting at
                // 16:00 adds offset 0 once and offset 1 three times.
                if ((hStartT >= 6 && hStartT < 11) || (hStartT >= 17 && hStartT < 24)) {
                    weightedHoursDist.add(idx);
                    weightedHoursDist.add(idx);
                    weightedHoursDist.add(idx);
                } else {
                    weightedHoursDist.add(idx);
                }

                hStartT++;
                hStartT %= 24;
                hN--;
                idx++;
            }
        } else {
            int idx = 0;
            // Version 2 repeats offset eD activeHourWeights[eD] times; offsets beyond the list's
            // length get no entries and can never be picked.
            for (int eD = 0; eD < Math.min(leaderBoardRuntimeObj.activeHourWeights.size(), hN); eD++) {
                int eprdW = leaderBoardRuntimeObj.activeHourWeights.get(eD);
                while (eprdW > 0) {
                    weightedHoursDist.add(idx);
                    eprdW--;
                }
                idx++;
            }
        }
        Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: weightedHoursDist: " + hN + " " + weightedHoursDist);

        // These copies exist because a lambda can only capture effectively final locals, and
        // several of the originals are reassigned above.
        double finalEnggPerDayWeight = enggPerDayWeight;
        double finalRiWeight = riWeight;
        int finalTotalSessionsLast7days = totalSessionsLast7days;
        int finalTotalActionsLast7days = totalActionsLast7days;
        int finalTotalDauDays = totalDauDays;
        int finalAvgSessionTimeLast7days = avgSessionTimeLast7days;
        int finalAvgActionsLast7days = avgActionsLast7days;
        int finalTotalDauDaysReal = totalDauDaysReal;
        int finalStaticGoalFlag = staticGoalFlag;
        int finalGoalLevelIdx = goalLevelIdx;
        double finalProb = prob;
        int finalStartHour = startHour;

        // Fields such as botsData and lbStartTime are read when this task runs, not when it is
        // queued.
        GameCallbacksManager.execute(() -> {

            for (Bot bot : botsData) {
                Set<Integer> hHSet = new HashSet<>();
                List<Integer> historicDataLocal = new ArrayList<>();
                List<Integer> weightedHoursDistLocal = new ArrayList<>(weightedHoursDist);

                //Pick distinct relative hours, weighted by their frequency.
                int pickedHours = 0;
                // Draws at random from the weighted list, so heavier offsets are more likely; a
                // repeat is removed and the draw is retried. The loop stops after activeHours
                // distinct offsets or when the list runs out, so a bot can get fewer hours than
                // planned.
                while (pickedHours < bot.activeHours && !weightedHoursDistLocal.isEmpty()) {
                    int index = ThreadLocalRandom.current().nextInt(weightedHoursDistLocal.size());
                    int value = weightedHoursDistLocal.get(index);

                    if (hHSet.contains(value)) {
                        weightedHoursDistLocal.remove(index);
                        continue;
                    }

                    hHSet.add(value);
                    historicDataLocal.add(value);
                    weightedHoursDistLocal.remove(index);
                    pickedHours++;
                }
                Logger.d("MireVikSDK", "Leaderboard: checkAndStartLB: relativeHours: " + historicDataLocal);


                int totalActions = bot.actionsTotal;
                int totalHours = bot.activeHours;

                // Actions are spread evenly over the picked hours: 240 actions over 3 hours gives
                // 80 per hour.
                int actionPerHour = (int) Math.ceil(totalActions / (double) totalHours);

                // stepValue is at least 1 so the loop always advances; for 5 to 15 in steps of 5
                // the sizes are 5, 10 and 15, and the list must not be empty for nextInt below.
                int stepValue = Math.max(1, leaderBoardRuntimeObj.stepValue);

                List<Integer> instActionDist = new ArrayList<>();
                for (int sP = leaderBoardRuntimeObj.minInstantActions; sP <= leaderBoardRuntimeObj.maxInstantActions; sP += stepValue) {
                    instActionDist.add(sP);
                }


                //Reset for new arrays every time
                bot.relativeTimeAndScore = new ArrayList<>();
                for (int hR : historicDataLocal) {
                    int headI = ThreadLocalRandom.current().nextInt(instActionDist.size());
                    int scoreNow = instActionDist.get(headI);

                    // For each hour one increment size is drawn, and ceil(actionPerHour /
                    // scoreNow) additions go to distinct shuffled slots: 80 per hour at size 5
                    // gives 16 additions. There are at least 60 slots, taken mod 60 as minutes.
                    int scoreAddIter = (int) Math.ceil((double) actionPerHour / scoreNow);
                    int maxCount = Math.max(scoreAddIter, 60);

                    List<Integer> scoreAddRelTime = new ArrayList<>();
                    for (int s = 0; s < maxCount; s++) {
                        scoreAddRelTime.add(s);
                    }
                    Collections.shuffle(scoreAddRelTime);

                    for (int s = 0; (s < scoreAddIter && s < scoreAddRelTime.size()); s++) {
                        // Seconds from the board start: offset 2 and slot 15 give 2 * 3600 + 15 *
                        // 60 = 8100.
                        int relativeTimeFromLBStart = hR * 60 * 60 + (scoreAddRelTime.get(s) % 60) * 60;
                        // Additions whose time has already passed go straight into progress; the
                        // rest wait in relativeTimeAndScore for refreshLB.
                        if (currentTimestamp >= lbStartTime + relativeTimeFromLBStart) {
                            bot.progress += scoreNow;
                        } else {
                            bot.relativeTimeAndScore.add(new Pair<>(relativeTimeFromLBStart, scoreNow));
                        }
                    }
                }
            }

            DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
            StringBuilder engagements = new StringBuilder();
            StringBuilder activeHours = new StringBuilder();
            StringBuilder actionTotals = new StringBuilder();
            List<Bot> botsDataLocalTmp = new ArrayList<>(botsData);
            // Sorted by engagementId, highest first, so the three tracked lists line up bot by
            // bot; the trailing "_" is trimmed when each list is stored.
            botsDataLocalTmp.sort((bot1, bot2) -> Double.compare(bot2.engagementId, bot1.engagementId));
            for (Bot bot : botsDataLocalTmp) {
                engagements.append(df.format(bot.engagementId)).append("_");
                activeHours.append(bot.activeHours).append("_");
                actionTotals.append(bot.actionsTotal).append("_");
            }

            if (leaderBoardRuntimeObj.shouldFireTracking()) {
                TrackerShared trackerShared = new TrackerShared();
                trackerShared.parent = "feature";
                trackerShared.s1 = "leaderboard";
                trackerShared.s2 = "lb_started";
                trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("leaderboard"));
                trackerShared.s4 = finalTotalSessionsLast7days + "_" + finalTotalActionsLast7days + "_" + finalTotalDauDays;
                trackerShared.s5 = finalStartHour + "_" + df.format(finalEnggPerDayWeight) + "_" + df.format(finalRiWeight) + "_" + finalStaticGoalFlag + "_" + finalAvgSessionTimeLast7days + "_" + finalAvgActionsLast7days + "_" + finalTotalDauDaysReal + "_" + df.format(finalProb) + "_" + finalGoalLevelIdx;
                trackerShared.s6 = engagements.length() > 0 ? engagements.substring(0, engagements.length() - 1) : "";
                trackerShared.s7 = activeHours.length() > 0 ? activeHours.substring(0, activeHours.length() - 1) : "";
                trackerShared.s8 = actionTotals.length() > 0 ? actionTotals.substring(0, actionTotals.length() - 1) : "";
                trackerShared.d3 = getUserRankInLeaderboard();
                trackerShared.d7 = lbId;
                TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
            }

            String progressData = getLeaderboardProgressDataAsString();

            // coverViewSWB mirrors showGiftBoxesAsReward; coverView asks for an auto-show once
            // lbAutoShowCooldown has passed since the last view, and lastLBViewedAt was reset to 0
            // at start.
            boolean coverViewSWB = false;
            if (leaderBoardRuntimeObj.showGiftBoxesAsReward == 1) {
                coverViewSWB = true;
            }

            boolean coverView = false;
            long curTime = currentTimestamp;
            if (curTime - lastLBViewedAt >= leaderBoardRuntimeObj.lbAutoShowCooldown) {
                coverView = true;
            }

            // Sends the seconds left until lbEndTime, together with the sorted progress string and
            // the full reward table.
            SdkManager.getInstance().gameCallbacks.sendLeaderboardRunningStatus(lbId, lbEndTime - curTime, progressData, getCompleteRewardsDataAsString(), coverViewSWB, coverView);

            saveData();
        });
    }


    /**
     * Returns unless the board is running; the task moves every schedule entry that has come due
     * into the bot's progress and deltaProgress.
     */
    private void refreshLB(long currentTimestamp) {
        if (isEligible == false) return;

        if (lbStatus != statusRunning) {
            return;
        }

        GameCallbacksManager.execute(() -> {
            // Offsets count from the hour start of lbStartTime, which startLeaderboard also used
            // to set lbStartTime.
            long startHourStartTimestamp = Util.getHourStartTimestamp(lbStartTime);

            Logger.d("MireVikSDK", "Leaderboard: refreshLB: startHourStartTimestamp: " + lbStartTime + " " + startHourStartTimestamp + " " + currentTimestamp);
            for (Bot bot : botsData) {
                // Reset on each refresh, so deltaProgress covers only the entries that came due in
                // this pass.
                bot.deltaProgress = 0;
                Iterator<Pair<Integer, Integer>> iterator = bot.relativeTimeAndScore.iterator();
                while (iterator.hasNext()) {
                    Pair<Integer, Integer> tPair = iterator.next();
                    if (currentTimestamp >= startHourStartTimestamp + tPair.first) {
                        bot.progress += tPair.second;
                        bot.deltaProgress += tPair.second;
                        // Removing through the iterator makes sure each entry is counted only once
                        // across refreshes.
                        iterator.remove();
                    }
                }
            }


            DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
            StringBuilder progresses = new StringBuilder();
            StringBuilder deltaProgresses = new StringBuilder();
            List<Bot> botsDataLocalTmp = new ArrayList<>(botsData);
            botsDataLocalTmp.sort((bot1, bot2) -> Double.compare(bot2.engagementId, bot1.engagementId));
            for (Bot bot : botsDataLocalTmp) {
                progresses.append(df.format(bot.progress)).append("_");
                deltaProgresses.append(df.format(bot.deltaProgress)).append("_");
            }

            if (leaderBoardRuntimeObj.shouldFireTracking()) {
                TrackerShared trackerShared = new TrackerShared();
                trackerShared.parent = "feature";
                trackerShared.s1 = "leaderboard";
                trackerShared.s2 = "lb_refresh";
                trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("leaderboard"));
                trackerShared.s10 = progresses.length() > 0 ? progresses.substring(0, progresses.length() - 1) : "";
                trackerShared.s12 = deltaProgresses.length() > 0 ? deltaProgresses.substring(0, deltaProgresses.length() - 1) : "";
                trackerShared.d2 = userProgress;
                trackerShared.d3 = getUserRankInLeaderboard();
                // d5 is the user score gained since the previous refresh, taken before
                // lastSyncUserProgressToGame is brought up to date below.
                trackerShared.d5 = userProgress - lastSyncUserProgressToGame;
                trackerShared.d7 = lbId;
                TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
            }

            lastSyncUserProgressToGame = userProgress;

            String progressData = getLeaderboardProgressDataAsString();

            boolean coverViewSWB = false;
            if (leaderBoardRuntimeObj.showGiftBoxesAsReward == 1) {
                coverViewSWB = true;
            }

            boolean coverView = false;
            if (currentTimestamp - lastLBViewedAt >= leaderBoardRuntimeObj.lbAutoShowCooldown) {
                coverView = true;
            }

            SdkManager.getInstance().gameCallbacks.sendLeaderboardRunningStatus(lbId, lbEndTime - currentTimestamp, progressData, getCompleteRewardsDataAsString(), coverViewSWB, coverView);

            // Stamped after sending, so the 5-minute interval in checkAndUpdateLBStatus counts
            // from this refresh.
            lastLBRefreshedAt = currentTimestamp;

            saveData();
        });
    }


    private void endLB(long currentTimestamp) {
        if (isEligible == false) return;

        if (lbStatus == statusEnded) return;

        Logger.d("MireVikSDK", "Leaderboard: endLB: lb ended now");
        // refreshLB is called while lbStatus is still running, because it returns at once for any
        // other status.
        refreshLB(currentTimestamp);
        lbStatus = statusEnded;
        int userRankInLeaderboard = getUserRankInLeaderboard();
        // An empty string means the rank earns no reward.
        String rewardsDataForRank = getRewardsDataForRank(userRankInLeaderboard);

        if (leaderBoardRuntimeObj.shouldFireTracking()) {
            TrackerShared trackerShared = new TrackerShared();
            trackerShared.parent = "feature";
            trackerShared.s1 = "leaderboard";
            trackerShared.s2 = "lb_ended";
            trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("leaderboard"));
            trackerShared.s14 = rewardsDataForRank;
            trackerShared.d2 = userProgress;
            trackerShared.d3 = userRankInLeaderboard;
            trackerShared.d7 = lbId;
            TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
        }


        boolean hasRewards = false;
        if (!rewardsDataForRank.equals("")) {
            hasRewards = true;
        }

        boolean rewardView = false;
        if (hasRewards && leaderBoardRuntimeObj.eventWinViewFlag == 1) {
            rewardView = true;
        }

        // The end view is sent only before lbExpiryTime, and canStartNextLB stays false until the
        // game reports the flow done.
        if (currentTimestamp < lbExpiryTime) {
            boolean finalHasRewards = hasRewards;
            boolean finalRewardView = rewardView;

            canStartNextLB = false;
            GameCallbacksManager.forwardUnityEvent(() -> {
                SdkManager.getInstance().gameCallbacks.sendLeaderboardEndStatus(lbId, getLeaderboardProgressDataAsString(), getCompleteRewardsDataAsString(), leaderBoardRuntimeObj.showGiftBoxesAsReward == 1, finalHasRewards, finalRewardView, rewardsDataForRank);
            });
        }

        saveData();
    }


    private void expireLB(boolean sendEvent, long currentTimestamp) {
        if (isEligible == false) return;

        if (lbStatus == statusExpired) return;

        Logger.d("MireVikSDK", "Leaderboard: expireLB: lb expired");

        // The expiry event, with an optional auto grant, is sent only when requested and once
        // lbExpiryTime is reached; onEndFlowCompletedInGame passes false, so no second event is
        // sent.
        if (sendEvent == true && currentTimestamp >= lbExpiryTime) {
            // Rank and rewards must be read before the progress and bots are cleared below.
            int userRankInLeaderboard = getUserRankInLeaderboard();
            String rewardsDataForRank = getRewardsDataForRank(userRankInLeaderboard);

            boolean autoGrant = false;
            if (!rewardsDataForRank.equals("") && leaderBoardRuntimeObj.eventExpiryAutoGrantFlag == 1) {
                autoGrant = true;
            }

            if (autoGrant == true && leaderBoardRuntimeObj.shouldFireTracking()) {
                TrackerShared trackerShared = new TrackerShared();
                trackerShared.parent = "feature";
                trackerShared.s1 = "leaderboard";
                trackerShared.s2 = "lb_reward_granted";
                trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("leaderboard"));
                trackerShared.s14 = rewardsDataForRank;
                trackerShared.d2 = userProgress;
                trackerShared.d3 = userRankInLeaderboard;
                trackerShared.d7 = lbId;
                TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
            }

            boolean finalAutoGrant = autoGrant;
            canStartNextLB = false;
            GameCallbacksManager.forwardUnityEvent(() -> {
                SdkManager.getInstance().gameCallbacks.sendLeaderboardExpiryStatus(lbId, finalAutoGrant, rewardsDataForRank);
            });
        }

        lbStatus = statusExpired;

        // Uses lbEndTime before it is zeroed: lbEndTime 100000 and lbCooldown 7200 give 107200.
        nextLBStartTime = lbEndTime + leaderBoardRuntimeObj.lbCooldown;

        lbStartTime = 0L;
        lbEndTime = 0L;
        lbExpiryTime = 0L;
        lbDuration = 0L;

        lastLBViewedAt = 0L;

        botsData = new ArrayList<>();

        lastLBRefreshedAt = 0L;
        userProgress = 0;
        lastSyncUserProgressToGame = 0;

        if (leaderBoardRuntimeObj.shouldFireTracking()) {
            TrackerShared trackerShared = new TrackerShared();
            trackerShared.parent = "feature";
            trackerShared.s1 = "leaderboard";
            trackerShared.s2 = "lb_expired";
            trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("leaderboard"));
            trackerShared.d7 = lbId;
            TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
        }

        saveData();
    }


    //Moves the LB through its statuses (ready, running, ended, expired) and informs the game.
    public void checkAndUpdateLBStatus(long currentTimestamp, boolean flagSendToGame) {
        // The status blocks below run in order and can fall through, so a single call can end,
        // expire and ready a board in turn. A false flagSendToGame suppresses the repeated end,
        // expiry and countdown messages that a true flag sends.
        if (isEligible == false) return;

        // While the app is paused nothing changes; the next call catches up from its timestamp.
        if (SdkManager.getInstance().isAppPaused == true) return;

        if (lbStatus == statusRunning && currentTimestamp >= lbEndTime) {
            endLB(currentTimestamp);
            // A board that has just ended stops here if it is still before expiry; otherwise it
            // falls into the ended block and expires in the same call.
            if (currentTimestamp < lbExpiryTime) {
                return;
            }
        }

        if (lbStatus == statusEnded) {
            if (currentTimestamp < lbExpiryTime) {
                if (flagSendToGame == false) {
                    return;
                }

                // Re-sending the end view holds back the next board until the game reports back.
                canStartNextLB = false;

                int userRankInLeaderboard = getUserRankInLeaderboard();
                String rewardsDataForRank = getRewardsDataForRank(userRankInLeaderboard);

                boolean hasRewards = false;
                if (!rewardsDataForRank.equals("")) {
                    hasRewards = true;
                }

                boolean rewardView = false;
                if (hasRewards && leaderBoardRuntimeObj.eventWinViewFlag == 1) {
                    rewardView = true;
                }

                boolean finalHasRewards = hasRewards;
                boolean finalRewardView = rewardView;

                GameCallbacksManager.forwardUnityEvent(() -> {
                    SdkManager.getInstance().gameCallbacks.sendLeaderboardEndStatus(lbId, getLeaderboardProgressDataAsString(), getCompleteRewardsDataAsString(), leaderBoardRuntimeObj.showGiftBoxesAsReward == 1, finalHasRewards, finalRewardView, rewardsDataForRank);
                });

                saveData();
                return;
            }

            // Reached only once currentTimestamp is at or past lbExpiryTime, so expireLB sends its
            // expiry event and clears canStartNextLB.
            expireLB(true, currentTimestamp);

            if (canStartNextLB == true && lbId > 0) {
                lbStatus = statusReadyToStart;
                lbId += 1;
                saveData();

                if (currentTimestamp < nextLBStartTime) {
                    if (canStartNextLB == true) {
                        GameCallbacksManager.forwardUnityEvent(() -> {
                            SdkManager.getInstance().gameCallbacks.sendLeaderboardReadyToStartStatus(lbId, nextLBStartTime - currentTimestamp);
                        });
                    }
                    return;
                }
            }
        }

        if (lbStatus == statusExpired) {
            // nextLBStartTime - lbPreStartTime equals the old lbExpiryTime, so an expired board
            // waits for that time and for the game to reset canStartNextLB; meanwhile a true flag
            // re-sends a plain expiry status.
            if (currentTimestamp < nextLBStartTime - leaderBoardRuntimeObj.lbPreStartTime || canStartNextLB == false) {
                if (flagSendToGame == true) {
                    canStartNextLB = false;
                    GameCallbacksManager.forwardUnityEvent(() -> {
                        SdkManager.getInstance().gameCallbacks.sendLeaderboardExpiryStatus(lbId, false, "");//No auto grant, just send status.
                    });
                    saveData();
                }
                return;
            }

            // The next board becomes ready with the next lbId; before nextLBStartTime the game
            // gets a countdown of nextLBStartTime - currentTimestamp, otherwise the ready block
            // below starts the board in this call.
            if (lbId > 0) {
                lbStatus = statusReadyToStart;
                lbId += 1;
                saveData();

                if (currentTimestamp < nextLBStartTime) {
                    if (canStartNextLB == true) {
                        GameCallbacksManager.forwardUnityEvent(() -> {
                            SdkManager.getInstance().gameCallbacks.sendLeaderboardReadyToStartStatus(lbId, nextLBStartTime - currentTimestamp);
                        });
                    }
                    return;
                }
            }
        }

        if (lbStatus == statusReadyToStart) {
            // nextLBStartTime is 0 until a board has expired, so the first board starts as soon as
            // the user is eligible.
            if (currentTimestamp >= nextLBStartTime) {
                checkAndStartLB(currentTimestamp);
            } else if (flagSendToGame == true && canStartNextLB == true) {
                GameCallbacksManager.forwardUnityEvent(() -> {
                    SdkManager.getInstance().gameCallbacks.sendLeaderboardReadyToStartStatus(lbId, nextLBStartTime - currentTimestamp);
                });
            }
        } else if (lbStatus == statusRunning) {
            if (currentTimestamp - lastLBRefreshedAt >= 5 * 60) { //Resyncing of data for leaderboard every 5min
                refreshLB(currentTimestamp);
            }
        }
    }


    public void onLeaderboardScreenViewed() {
        if (isEligible == false) return;

        // The stored time feeds coverView in later running-status calls and is reset whenever a
        // board starts or expires.
        long currentTimeStamp = Util.getCurrentTimeStamp();
        lastLBViewedAt = currentTimeStamp;
    }


    public void callToStartLeaderboardFromGame() {
        if (isEligible == false) return;

        // This is the game's answer to askToStartLeaderboard; startLeaderboard checks only
        // eligibility and running status, not canStartNextLB or nextLBStartTime.
        long currentTimeStamp = Util.getCurrentTimeStamp();
        startLeaderboard(currentTimeStamp);
    }


    //Update user progress based on game actions from game, called from game.
    public void onLeaderboardScoreUpdate(int score) {
        Logger.d("MireVikSDK", "Leaderboard: onLeaderboardScoreUpdate: score update call from game: score: " + score);

        // The action is recorded in HistoricData whatever the board's state; only the progress
        // update below depends on the status.
        HistoricData.getInstance().updateGameActionForLB(score);

        //Progress updated on basis of lb status
        updateUserProgressInLeaderboard(score);
    }


    /**
     * A true status reports the reward as claimed with a grant event; in either case the board
     * expires without a second expiry event and canStartNextLB is set again.
     */
    public void onEndFlowCompletedInGame(boolean status) {
        if (isEligible == false) {
            onLBResetDoneByGame();//Just have this to reset this flow.
            return;
        }

        if (status == true) {
            int userRankInLeaderboard = getUserRankInLeaderboard();
            if (leaderBoardRuntimeObj.shouldFireTracking()) {
                TrackerShared trackerShared = new TrackerShared();
                trackerShared.parent = "feature";
                trackerShared.s1 = "leaderboard";
                trackerShared.s2 = "lb_reward_granted";
                trackerShared.s3 = String.valueOf(ExperimentManager.getInstance().getChosenVariant("leaderboard"));
                trackerShared.s14 = getRewardsDataForRank(userRankInLeaderboard);
                trackerShared.d2 = userProgress;
                trackerShared.d3 = userRankInLeaderboard;
                trackerShared.d7 = lbId;
                TrackerController.getInstance().updateInPendingTracking(trackerShared.getString());
            }
        }

        long currentTimeStamp = Util.getCurrentTimeStamp();
        expireLB(false, currentTimeStamp);

        //Can start next lb is turned back to true.
        onLBResetDoneByGame();
    }

    public void onLBResetDoneByGame() {
        canStartNextLB = true;
    }


    public void forceSendLBUpdateToGame() {
        // With lastLBRefreshedAt at 0, a running board passes the 5-minute check and refreshes;
        // other statuses send their usual messages because the flag is true.
        lastLBRefreshedAt = 0L;//Forces a refresh on the status check.
        checkAndUpdateLBStatus(Util.getCurrentTimeStamp(), true);
    }


    /**
     * A score counts only while the board is running and triggers an immediate refresh; otherwise
     * it is dropped and eligibility is checked again, which can start the cycle.
     */
    public void updateUserProgressInLeaderboard(int score) {
        if (isEligible == false) {
            checkEligibility();
            return;
        }

        if (lbStatus == statusRunning) {
            userProgress += score;
            refreshLB(Util.getCurrentTimeStamp());
        } else {
            checkEligibility();
        }
    }


    //================================= DATA SHARING TO GAME ============================ //

    private int getUserRankInLeaderboard() {
        // The user is added first and List.sort is stable, so on a tie the user ranks above the
        // tied bots: a user at 50 against bots at 70, 50 and 30 gets rank 2.
        List<Pair<Integer, Integer>> flagScoresTmp = new ArrayList<>();
        flagScoresTmp.add(new Pair<>(0, userProgress));//0 is id of user
        for (Bot bot : botsData) {
            flagScoresTmp.add(new Pair<>(bot.botId, bot.progress));
        }

        flagScoresTmp.sort((o1, o2) -> Integer.compare(o2.second, o1.second));
        for (int uT = 0; uT < flagScoresTmp.size(); uT++) {
            if (flagScoresTmp.get(uT).first == 0) {
                return uT + 1;
            }
        }

        return 1;
    }


    /**
     * Builds "id_score" entries joined by "#", highest score first, with the user as id 0, for
     * example "3_70#0_50#1_50".
     */
    private String getLeaderboardProgressDataAsString() {
        List<Pair<Integer, Integer>> flagScoresTmp = new ArrayList<>();
        flagScoresTmp.add(new Pair<>(0, userProgress));
        for (Bot bot : botsData) {
            flagScoresTmp.add(new Pair<>(bot.botId, bot.progress));
        }

        flagScoresTmp.sort((o1, o2) -> Integer.compare(o2.second, o1.second));

        StringBuilder stringBuilder = new StringBuilder();
        for (Pair<Integer, Integer> tPair : flagScoresTmp) {
            stringBuilder.append(tPair.first).append("_").append(tPair.second).append("#");
        }

        String progressData = "";
        if (stringBuilder.length() > 0) {
            progressData = stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        return progressData;
    }


    /**
     * Lists the rewards for every rank: ranks are separated by "&", rewards within a rank by "^",
     * and each reward is "first_second", for example "coins_100^gems_5&coins_50".
     */
    private String getCompleteRewardsDataAsString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int eD = 0; eD < leaderBoardRuntimeObj.eventWinRewards.size(); eD++) {
            for (int eE = 0; eE < leaderBoardRuntimeObj.eventWinRewards.get(eD).size(); eE++) {
                stringBuilder.append(leaderBoardRuntimeObj.eventWinRewards.get(eD).get(eE).first).append("_").append(leaderBoardRuntimeObj.eventWinRewards.get(eD).get(eE).second);
                if (eE < leaderBoardRuntimeObj.eventWinRewards.get(eD).size() - 1) {
                    stringBuilder.append("^");
                }
            }
            if (eD < leaderBoardRuntimeObj.eventWinRewards.size() - 1) {
                stringBuilder.append("&");
            }
        }
        return stringBuilder.toString();
    }


    /**
     * rank is 1-based into eventWinRewards, and ranks outside it get "". Rewards of one rank are
     * joined by "#" here, unlike "^" in the complete table, so rank 1 gives "coins_100#gems_5".
     */
    private String getRewardsDataForRank(int rank) {
        if (rank <= 0 || rank > leaderBoardRuntimeObj.eventWinRewards.size()) {
            return "";
        }

        List<Pair<String, Integer>> rewards = leaderBoardRuntimeObj.eventWinRewards.get(rank - 1);
        StringBuilder sB = new StringBuilder();
        for (int eD = 0; eD < rewards.size(); eD++) {
            sB.append(rewards.get(eD).first).append("_").append(rewards.get(eD).second);
            if (eD < rewards.size() - 1) {
                sB.append("#");
            }
        }
        return sB.toString();
    }

}
