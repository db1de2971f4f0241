/*
 * Holds the leaderboard tuning values and loads them from one of three runtime entries, chosen by
 * variant. init delegates to loadRuntimes, which fetches the stored JSON, checks it, and then
 * assigns every field in turn from a string key with its own fallback. The field initializers
 * apply until a load reaches those assignments. The fallbacks inside loadRuntimes differ from the
 * initializers for several fields, for example minClears 0 versus 7. shouldFireTracking compares
 * the user's stored tracking fraction with the loaded one.
 */
package com.ads.sdk.impl.leaderboard;

import android.util.Pair;

import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

class LeaderBoardRuntime
{
    /**
     * These initial values last only until a load gets past its checks. For missing keys
     * loadRuntimes uses its own fallbacks, such as a cooldown of 86400 rather than 3600 and a
     * pre-start time of 43200 rather than 1800.
     */
    protected int minCohort = 0;
    protected int minClears = 0;
    protected int lbSize = 30;
    /**
     * Counted in seconds, since loadRuntimes divides it by 3600 to get hours. A missing key during
     * a load gives 187200, not this 86400.
     */
    protected long lbDuration = 86400L;
    protected int lbAutoOptIn = 1;
    protected long lbCooldown = 3600L;
    protected long lbPreStartTime = 1800L;
    protected int minInstantActions = 5;
    protected int maxInstantActions = 10;
    protected int stepValue = -1;
    /**
     * When the key is missing, the load's fallback text is 0_100_50, which does not match these
     * three values.
     */
    protected List<Integer> staticGoals = new ArrayList<>(Arrays.asList(0, 6000, 50));
    protected int botActiveTimePercent = 50;
    protected List<Double> goalProbData = new ArrayList<>(Arrays.asList(0.15, 0.85, 1.0));
    protected List<List<String>> pnProbData = new ArrayList<>(Arrays.asList(
            new ArrayList<>(Arrays.asList("0_0.4", "0.4_3", "1_5")),
            new ArrayList<>(Arrays.asList("0_0.3", "0.3_1.5", "0.6_3")),
            new ArrayList<>(Arrays.asList("0_0.2", "0.2_0.9", "0.4_2")),
            new ArrayList<>(Arrays.asList("0_0.15", "0.15_0.6", "0.3_1.8")),
            new ArrayList<>(Arrays.asList("0_0.15", "0.15_0.4", "0.2_1.5")),
            new ArrayList<>(Arrays.asList("0_0.1", "0.1_0.3", "0.15_1.2")),
            new ArrayList<>(Arrays.asList("0_0.05", "0.05_0.25", "0.1_1")),
            new ArrayList<>(Arrays.asList("0_0.02", "0.02_0.15", "0.1_0.8")),
            new ArrayList<>(Arrays.asList("0_0", "0_0.1", "0_0.5")),
            new ArrayList<>(Arrays.asList("0_0", "0_0.03", "0.03_0.3"))
    ));
    protected List<Pair<Integer, Double>> engagementPerDayWeight = new ArrayList<>(Arrays.asList(
            new Pair<>(0, 2.0),
            new Pair<>(600, 1.7),
            new Pair<>(1200, 1.5),
            new Pair<>(1800, 1.4),
            new Pair<>(2400, 1.2),
            new Pair<>(3000, 1.1),
            new Pair<>(3600, 1.0)
    ));
    protected List<Double> riWeight = new ArrayList<>(Arrays.asList(3.0, 2.5, 2.2, 2.0, 1.7, 1.4, 1.0));
    protected int lbAutoShowCooldown = 600;
    protected int eventWinViewFlag = 1;
    protected List<List<Pair<String, Integer>>> eventWinRewards = new ArrayList<>(Arrays.asList(
            new ArrayList<>(Arrays.asList(new Pair<>("1", 100), new Pair<>("2", 3))),
            new ArrayList<>(Arrays.asList(new Pair<>("1", 60), new Pair<>("2", 2))),
            new ArrayList<>(Arrays.asList(new Pair<>("1", 30), new Pair<>("2", 1)))
    ));
    protected int eventExpiryAutoGrantFlag = 1;
    protected int showGiftBoxesAsReward = 1;
    protected double trackingFraction = 0;
    /**
     * Starts empty. After a successful load it holds at least one entry per whole hour of
     * lbDuration.
     */
    protected List<Integer> activeHourWeights = new ArrayList<>();
    protected boolean switchV2 = false;

    /**
     * Returns false when the runtime is absent, rejected or cannot be parsed, and true only after
     * every field has been assigned.
     */
    protected boolean init(int variantKey)
    {
        return loadRuntimes(variantKey);
    }

    /**
     * Variant 2 picks lb_config_var2 and 3 picks lb_config_var3. Every other value, including 0, 1
     * and negatives, falls back to lb_config_var1.
     */
    private boolean loadRuntimes(int variantKey)
    {
        String postFix = "lb_config_var1";
        if (variantKey == 2)
        {
            postFix = "lb_config_var2";
        } else if (variantKey == 3)
        {
            postFix = "lb_config_var3";
        }
        String runtimeKey = postFix;

        String runtimeData = Runtimes.getInstance().getRuntimeData(runtimeKey);
        // A null or empty entry returns false before any field changes.
        if (runtimeData == null || runtimeData.isEmpty())
        {
            return false;
        }

        try {
            JSONObject runtimes = new JSONObject(runtimeData);

            // If the Util check rejects the object, the method also returns false with no field
            // changed.
            if (!Util.isValidJSONObject(runtimes))
            {
                return false;
            }

            // Each value is read as a string and then parsed. A present but non-numeric value
            // throws, and the catch below returns false. Fields assigned before that point keep
            // their new values, and later ones keep their old ones.
            minCohort = Integer.parseInt(runtimes.optString("minCohort", "0"));
            minClears = Integer.parseInt(runtimes.optString("minClears", "7"));
            lbSize = Integer.parseInt(runtimes.optString("size", "30"));
            lbDuration = Long.parseLong(runtimes.optString("duration", "187200"));
            lbAutoOptIn = Integer.parseInt(runtimes.optString("autoOptIn", "1"));
            lbCooldown = Long.parseLong(runtimes.optString("cooldown", "86400"));
            lbPreStartTime = Long.parseLong(runtimes.optString("preStartTime", "43200"));
            minInstantActions = Integer.parseInt(runtimes.optString("minAction", "10"));
            maxInstantActions = Integer.parseInt(runtimes.optString("maxAction", "50"));
            stepValue = Integer.parseInt(runtimes.optString("step", "-1"));
            staticGoals = Util.parseStringToIntList(runtimes.optString("staticGoals", "0_100_50"), "_");
            botActiveTimePercent = Integer.parseInt(runtimes.optString("botTimePer", "50"));
            goalProbData = Util.parseStringToDoubleList(runtimes.optString("goalProb", "0.15^0.85^1.00"), "\\^");
            // These keys are read with no fallback, so org.json passes an empty string when a key
            // is absent. The resulting field then depends on how Util parses empty text, not on
            // the initializer.
            pnProbData = Util.parseStringToNestedStringList(runtimes.optString("pnProb"), "&", "\\^");
            engagementPerDayWeight = Util.parseStringToPairList(runtimes.optString("enggPerDayWeight"), "\\^", "_", token -> Integer.parseInt(token), token -> Double.parseDouble(token));
            riWeight = Util.parseStringToDoubleList(runtimes.optString("riWeight"), "_");
            lbAutoShowCooldown = Integer.parseInt(runtimes.optString("autoShowCooldown", "600"));
            eventWinViewFlag = Integer.parseInt(runtimes.optString("eventWinViewFlag", "1"));
            eventWinRewards = Util.parseStringToListListPair(runtimes.optString("eventWinRewards"), "&", "\\^", "_", token -> token.toString(), token -> Integer.parseInt(token));
            eventExpiryAutoGrantFlag = Integer.parseInt(runtimes.optString("eventExpiryAutoGrantFlag", "1"));
            showGiftBoxesAsReward = Integer.parseInt(runtimes.optString("showGiftBoxesAsReward", "1"));
            trackingFraction = Double.parseDouble(runtimes.optString("track_fraction", "0"));
            activeHourWeights = Util.parseStringToIntList(runtimes.optString("activeHoursWts", ""), "_");
            // one weight per hour of the leaderboard duration, padded with 1
            int requiredHours = (int)lbDuration / (60 * 60);
            // Only pads. A list already longer than requiredHours is kept whole.
            while (activeHourWeights.size() < requiredHours)
            {
                activeHourWeights.add(1);
            }
            // Only the integer 1 gives true, while 0 or 2 give false. Non-numeric text throws and
            // the load returns false.
            switchV2 = Integer.parseInt(runtimes.optString("switchV2", "0")) == 1 ? true : false;

            // Reached only after every field parsed, so a failed load logs nothing here.
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: minCohort: " + minCohort);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: minClears: " + minClears);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: lbSize: " + lbSize);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: lbDuration: " + lbDuration);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: lbAutoOptIn: " + lbAutoOptIn);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: lbCooldown: " + lbCooldown);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: lbPreStartTime: " + lbPreStartTime);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: minInstantActions: " + minInstantActions);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: maxInstantActions: " + maxInstantActions);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: stepValue: " + stepValue);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: staticGoals: " + staticGoals);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: botActiveTimePercent: " + botActiveTimePercent);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: goalProbData: " + goalProbData);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: pnProbData: " + pnProbData);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: engagementPerDayWeight: " + engagementPerDayWeight);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: riWeight: " + riWeight);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: lbAutoShowCooldown: " + lbAutoShowCooldown);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: eventWinViewFlag: " + eventWinViewFlag);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: eventWinRewards: " + eventWinRewards);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: eventExpiryAutoGrantFlag: " + eventExpiryAutoGrantFlag);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: showGiftBoxesAsReward: " + showGiftBoxesAsReward);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: trackingFraction: " + trackingFraction);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: activeHourWeights: " + activeHourWeights);
            Logger.d("MireVikSDK", "LeaderBoard: LeaderBoardRuntime: loadRuntimes: switchV2: " + switchV2);
        } catch (Exception e) {
            // Prints the trace and reports failure. Any fields assigned before the failing line
            // keep their new values.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads the User singleton on every call. True when the user's stored fraction is at or below
     * the loaded threshold. With a threshold of 0.25, a user value of 0.2 gives true and 0.3 gives
     * false. With the default of 0, it is true only for user values of 0 or less.
     */
    protected boolean shouldFireTracking()
    {
        return User.getInstance().userData.trackingFraction <= trackingFraction;
    }
}
