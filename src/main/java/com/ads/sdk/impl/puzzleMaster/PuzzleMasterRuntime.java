/*
 * Holds the settings for one variant and loads them from that variant's runtime JSON. When that
 * JSON is absent, empty or invalid, the built-in defaults stay in place. Fields start at those
 * defaults, and init overwrites them in place, so callers should call init before reading them if
 * they want the remote values. The getters pick the payer or non-payer list by reading the user's
 * payer flag on every call. shouldFireTracking compares the user's stored fraction with the
 * configured one.
 */
package com.ads.sdk.impl.puzzleMaster;

import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

class PuzzleMasterRuntime {
    protected int minCohort = 0;
    protected int minClears = 0;
    protected int autoShowCooldown = 3000;
    protected int autoShowDeltaGoalsCompletion = 2;
    protected int dayExpiryAutoGrant = 1;
    /**
     * Both default target lists hold ten ascending values, and the payer list is higher at every
     * index (5 versus 3 at index 0).
     */
    protected List<Integer> goalsPayers = new ArrayList<>(Arrays.asList(5, 8, 10, 15, 20, 25, 30, 35, 40, 50));
    protected List<Integer> goalsNonPayers = new ArrayList<>(Arrays.asList(3, 5, 7, 10, 12, 15, 20, 25, 30, 40));
    /**
     * Default reward strings are treated as opaque text; some entries join several parts with '#',
     * and these stay one list element because only '&' separates entries in the loaded form.
     */
    protected List<String> rewardsPayers = new ArrayList<>(
            Arrays.asList(
                    "1.1_1_0",
                    "2.3_2_0",
                    "4.5_1_0",
                    "2.2_1_1",
                    "1.1_2_0",
                    "2.4_2_1",
                    "1.3_1_1",
                    "2.2_2_1",
                    "3.3_2_1#1.1_1_1",
                    "4.5_1_1#5.6_1_1#1.1_2_2"
            )
    );
    protected List<String> rewardsNonPayers = new ArrayList<>(
            Arrays.asList(
                    "1.1_1_0",
                    "2.3_2_0",
                    "4.5_1_0",
                    "2.2_1_1",
                    "1.1_2_0",
                    "2.4_2_1",
                    "1.3_1_1",
                    "2.2_2_1",
                    "3.3_2_1#1.1_1_1",
                    "4.5_1_1#5.6_1_1#1.1_2_2"
            )
    );
    /**
     * A single reveal list serves both payers and non-payers; its ten defaults line up in length
     * with the target and reward lists.
     */
    protected List<Integer> rewardUIReveal = new ArrayList<>(Arrays.asList(1, 1, 1, 1, 1, 1, 1, 1, 0, 0));
    /**
     * Default 0.0 means shouldFireTracking is true only for users whose stored fraction is 0 or
     * less.
     */
    protected double trackingFraction = 0.0;

    PuzzleMasterRuntime() {}

    protected boolean init(int variant) {
        return loadRuntimes(variant);
    }

    private boolean loadRuntimes(int variant) {
        // Only 2 and 3 select their own runtime; any other value, including 0, 1 or a negative
        // number, falls back to the var1 runtime.
        String runtimeName = variant == 2 ? "puzzle_master_var2" : variant == 3 ? "puzzle_master_var3" : "puzzle_master_var1";

        String data = Runtimes.getInstance().getRuntimeData(runtimeName);
        // A missing or empty payload returns false without touching any field, so every default
        // stays in effect.
        if (data != null && !data.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(data);
                // Rejected here before any assignment, so an invalid object also leaves all fields
                // at their previous values.
                if (!Util.isValidJSONObject(jsonObj)) {
                    return false;
                }
                // Each value is read as text and parsed; a non-numeric string throws, reaching the
                // catch below, and fields assigned before the failing key keep their new values
                // while later ones keep the old.
                this.minCohort = Integer.parseInt(jsonObj.optString("minCohort", "0"));
                this.minClears = Integer.parseInt(jsonObj.optString("minClears", "0"));
                this.autoShowCooldown = Integer.parseInt(jsonObj.optString("autoShowCooldown", "3000"));
                this.autoShowDeltaGoalsCompletion = Integer.parseInt(
                        jsonObj.optString("autoShowDeltaGoalsCompletion", "2"));
                this.dayExpiryAutoGrant = Integer.parseInt(jsonObj.optString("dayExpiryAutoGrant", "1"));
                // These fallback strings hold the same values as the field initializers joined
                // with '&', so a missing key produces the same list as the default.
                this.goalsPayers = Util.parseStringToIntList(
                        jsonObj.optString("goalsPayers", "5&8&10&15&20&25&30&35&40&50"), "&");
                this.goalsNonPayers = Util.parseStringToIntList(
                        jsonObj.optString("goalsNonPayers", "3&5&7&10&12&15&20&25&30&40"), "&");
                this.rewardsPayers = Util.parseStringToStringList(
                        jsonObj.optString(
                                "rewardsPayers",
                                "1.1_1_0&2.3_2_0&4.5_1_0&2.2_1_1&1.1_2_0&2.4_2_1&1.3_1_1&2.2_2_1&3.3_2_1#1.1_1_1&4.5_1_1#5.6_1_1#1.1_2_2"
                        ),
                        "&"
                );
                this.rewardsNonPayers = Util.parseStringToStringList(
                        jsonObj.optString(
                                "rewardsNonPayers",
                                "1.1_1_0&2.3_2_0&4.5_1_0&2.2_1_1&1.1_2_0&2.4_2_1&1.3_1_1&2.2_2_1&3.3_2_1#1.1_1_1&4.5_1_1#5.6_1_1#1.1_2_2"
                        ),
                        "&"
                );
                // The JSON key is "uiReveal", which differs from the field name.
                this.rewardUIReveal = Util.parseStringToIntList(
                        jsonObj.optString("uiReveal", "1&1&1&1&1&1&1&1&0&0"), "&");
                // Read from key "track_fraction". parseDouble accepts fractional values, so a value
                // like "0.5" is kept as is.
                this.trackingFraction = Double.parseDouble(jsonObj.optString("track_fraction", "0"));

                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: minCohort: " + this.minCohort);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: minClears: " + this.minClears);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: autoShowCooldown: " + this.autoShowCooldown);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: autoShowDeltaGoalsCompletion: " + this.autoShowDeltaGoalsCompletion);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: dayExpiryAutoGrant: " + this.dayExpiryAutoGrant);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: goalsPayers: " + this.goalsPayers);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: goalsNonPayers: " + this.goalsNonPayers);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: rewardsPayers: " + this.rewardsPayers);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: rewardsNonPayers: " + this.rewardsNonPayers);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: rewardUIReveal: " + this.rewardUIReveal);
                Logger.d("MireVikSDK", "PuzzleMaster: PuzzleMasterRuntime: loadRuntimes: trackingFraction: " + this.trackingFraction);
                return true;
            } catch (Exception e) {
                // Any parse failure reports false to init, but the partial updates made above are
                // not undone.
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes the list changes the loaded
     * settings; the payer flag is read anew each time.
     */
    protected List<Integer> getTargetsData() {
        if (User.getInstance().userData.isPayer) {
            return this.goalsPayers;
        }
        return this.goalsNonPayers;
    }

    /**
     * Chosen by the same payer flag as getTargetsData, so targets and rewards always come from the
     * same group within one moment.
     */
    protected List<String> getRewardsData() {
        if (User.getInstance().userData.isPayer) {
            return this.rewardsPayers;
        }
        return this.rewardsNonPayers;
    }

    /**
     * Inclusive comparison: with a configured 0.25, a user value of 0.1 or 0.25 gives true and 0.3
     * gives false.
     */
    protected boolean shouldFireTracking() {
        return User.getInstance().userData.trackingFraction <= this.trackingFraction;
    }
}
