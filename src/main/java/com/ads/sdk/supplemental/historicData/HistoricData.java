/*
 * Keeps a per-user history of ad CPMs, ad impressions, ad request outcomes, lifetime revenue,
 * purchases, level clear times, session time and leaderboard actions, stored as one JSON file
 * through FileOperations. initialise loads that file once, off the main thread when it is called
 * there. When the user is in the first session of the day, loading also adds an empty bucket for
 * today to each day-keyed map, trims each map to ten days and saves. The update methods change the
 * single shared HistoricUserData, and the getters work out windows, sums, averages and fill rates
 * from it. Only updateGameActionForLB and the daily rollover save by themselves; other updates
 * reach disk only when saveData is called.
 */
package com.ads.sdk.supplemental.historicData;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.SdkManager;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.ads.mediation.features.adCaching.AdCaching;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.diskIOManager.FileOperations;
import com.ads.sdk.supplemental.historicData.model.HistoricAdImpressionInfo;
import com.ads.sdk.supplemental.historicData.model.HistoricAdRequestInfo;
import com.ads.sdk.supplemental.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricData {
    /**
     * Set to true when reading or parsing the saved file throws; nothing here resets it, and any
     * fields filled before the exception stay in memory.
     */
    public boolean dataLoadFailed = false;
    /**
     * The same file name is read in loadData and written in saveData, so both always use one file.
     */
    private static final String fileName = "historic_ad_user_data.json";
    private static HistoricData historicData = null;

    /**
     * The one in-memory store shared by every update and query method; saveData turns it into
     * JSON, and loadData fills it from JSON.
     */
    final private HistoricUserData historicUserData = new HistoricUserData();

    /**
     * Rolling window sizes: the last 100 banner CPMs, the last 25 rewarded and the last 25
     * interstitial CPMs, and the last 50 level clear times; the oldest entry is dropped first.
     */
    static private final int bannerLimit = 100;
    static private final int fullScreenLimit = 25;
    static private final int levelDataLimit = 50;

    /**
     * Set only when a non-null activity is passed, so a call with null leaves loading open for a
     * later call.
     */
    private boolean initDone = false;

    private HistoricData() {}

    /**
     * Creates the single instance lazily; every caller then shares its one historicUserData.
     */
    public static HistoricData getInstance() {
        if (historicData == null) {
            historicData = new HistoricData();
        }
        return historicData;
    }

    /**
     * Returns a future that completes when loading ends. Later calls return an already-completed
     * future without waiting for a load that may still be running.
     */
    public CompletableFuture<Void> initialise(Activity appActivity) {
        if (!this.initDone && appActivity != null) {
            this.initDone = true;
            return loadData(appActivity);
        }
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> loadData(Activity appActivity) {
        if (appActivity == null) {
            return CompletableFuture.completedFuture(null);
        }

        // Parses the saved JSON into historicUserData. The CPM, IAP and level lists are appended
        // to what is already in memory, while the day maps and the request list are replaced
        // whole.
        Runnable loadTask = () -> {
            try {
                String jsonData = FileOperations.readFile(appActivity, fileName);
                // An empty string from the read means there is nothing to parse, and only the
                // daily rollover runs, in the else branch.
                if (!jsonData.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(jsonData);

                    // optDouble returns NaN when the key is missing or not a number, so the NaN
                    // check keeps the default lifetime revenue in that case.
                    double lifeTimeRevenue = jsonObject.optDouble("ltrev");
                    if (!Double.isNaN(lifeTimeRevenue)) {
                        this.historicUserData.lifeTimeRevenue = lifeTimeRevenue;
                    }

                    // A missing count becomes 0, and the > -1 check keeps the in-memory value when
                    // a stored count is negative; for example, a stored -3 is ignored.
                    int numItAdPlacements = jsonObject.optInt("nItaP", 0);
                    if (numItAdPlacements > -1) {
                        this.historicUserData.numItAdPlacements = numItAdPlacements;
                    }

                    int numRvAdPlacements = jsonObject.optInt("nRvaP", 0);
                    if (numRvAdPlacements > -1) {
                        this.historicUserData.numRvAdPlacements = numRvAdPlacements;
                    }

                    // Entries that are not numbers become 0.0 instead of failing the whole load;
                    // the same holds for the other CPM and IAP arrays.
                    JSONArray bannerCpm = jsonObject.optJSONArray("bannerCpm");
                    if (bannerCpm != null) {
                        for (int i = 0; i < bannerCpm.length(); i++) {
                            this.historicUserData.bannerCpm.add(bannerCpm.optDouble(i, 0.0));
                        }
                    }

                    JSONArray interstitialCpm = jsonObject.optJSONArray("interstitialCpm");
                    if (interstitialCpm != null) {
                        for (int i = 0; i < interstitialCpm.length(); i++) {
                            this.historicUserData.interstitialCpm.add(interstitialCpm.optDouble(i, 0.0));
                        }
                    }

                    JSONArray rewardedCpm = jsonObject.optJSONArray("rewardedCpm");
                    if (rewardedCpm != null) {
                        for (int i = 0; i < rewardedCpm.length(); i++) {
                            this.historicUserData.rewardedCpm.add(rewardedCpm.optDouble(i, 0.0));
                        }
                    }

                    JSONArray iapInDollars = jsonObject.optJSONArray("iapInDollars");
                    if (iapInDollars != null) {
                        for (int i = 0; i < iapInDollars.length(); i++) {
                            this.historicUserData.iapInDollars.add(iapInDollars.optDouble(i, 0.0));
                        }
                    }

                    // This is stored under the key levelClearTime, which differs from the field
                    // name; it must match the key written in saveData.
                    JSONArray levelClearTime = jsonObject.optJSONArray("levelClearTime");
                    if (levelClearTime != null) {
                        for (int i = 0; i < levelClearTime.length(); i++) {
                            this.historicUserData.puzzleLevelClearTimeInSeconds.add(levelClearTime.optInt(i, 0));
                        }
                    }

                    // JSON object keys are day timestamps held as strings, and they are parsed
                    // back to Long day ids with Long.parseLong, the reverse of how saveData writes
                    // them.
                    JSONObject sessionTimeOnDay = jsonObject.optJSONObject("sessTimeDay");
                    if (sessionTimeOnDay != null) {
                        for (int i = 0; i < sessionTimeOnDay.length(); i++) {
                            this.historicUserData.sessionTimeOnDay = Util.convertJSONObjectToHashMapList(
                                    sessionTimeOnDay, dayIdStr -> Long.parseLong(dayIdStr), Integer.class);
                        }
                    }

                    JSONObject gameActionForLBOnDay = jsonObject.optJSONObject("gameActionLBDay");
                    if (gameActionForLBOnDay != null) {
                        for (int i = 0; i < gameActionForLBOnDay.length(); i++) {
                            this.historicUserData.gameActionForLBOnDay = Util.convertJSONObjectToHashMapList(
                                    gameActionForLBOnDay, dayIdStr -> Long.parseLong(dayIdStr), Integer.class);
                        }
                    }

                    // Impression records per day are rebuilt through HistoricUtil, using the same
                    // string-to-Long key conversion as the session map.
                    JSONObject adImpressionsData = jsonObject.optJSONObject("adImpressionsData");
                    if (adImpressionsData != null) {
                        for (int i = 0; i < adImpressionsData.length(); i++) {
                            this.historicUserData.adImpressionsData = HistoricUtil.
                                    parseToHashMapOfHistoricAdImpressionInfo(adImpressionsData, dayIdStr -> Long.parseLong(dayIdStr));
                        }
                    }

                    // Request history is a JSON array of per-(adType, loadBucket) records, not a
                    // day-keyed object.
                    JSONArray adRequestsData = jsonObject.optJSONArray("adRequestsData");
                    if (adRequestsData != null) {
                        for (int i = 0; i < adRequestsData.length(); i++) {
                            this.historicUserData.adRequestsData = HistoricUtil.parseToListOfHistoricAdRequestInfo(adRequestsData);
                        }
                    }

                    // The rollover runs after parsing because it calls saveData. Run earlier, that
                    // save would write empty history over the file.
                    if (User.getInstance().userData.firstSessionOfDay) {
                        updateDailyInfo();
                    }

                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "lifeTimeRevenue: " + this.historicUserData.lifeTimeRevenue);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "numItAdPlacements: " + this.historicUserData.numItAdPlacements);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "numRvAdPlacements: " + this.historicUserData.numRvAdPlacements);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "bannerCpm: " + this.historicUserData.bannerCpm);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "interstitialCpm: " + this.historicUserData.interstitialCpm);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "rewardedCpm: " + this.historicUserData.rewardedCpm);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "iapInDollars: " + this.historicUserData.iapInDollars);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "puzzleLevelClearTimeInSeconds: " + this.historicUserData.puzzleLevelClearTimeInSeconds);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "sessionTimeOnDay: " + this.historicUserData.sessionTimeOnDay);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "gameActionForLBOnDay: " + this.historicUserData.gameActionForLBOnDay);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "adImpressionsData: " + this.historicUserData.adImpressionsData);
                    Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: loadData: " +
                            "adRequestsData: " + this.historicUserData.adRequestsData);
                } else {
                    // With no saved data, today's buckets are still created, and the first file is
                    // written.
                    if (User.getInstance().userData.firstSessionOfDay) {
                        updateDailyInfo();
                    }
                }
            } catch (Exception e) {
                // Any parse or read failure lands here, so the fields read so far stay set and
                // later ones keep their defaults.
                Log.e("MireVikSDK", "Supplemental: HistoricData: exception in loadData: " + e.getMessage());
                this.dataLoadFailed = true;
                e.printStackTrace();
            }
        };

        // On the main thread, file reading and parsing move to CompletableFuture's default async
        // executor; otherwise the load runs inline, and the returned future is already complete.
        if (Util.isMainThread()) {
            return CompletableFuture.runAsync(loadTask);
        } else {
            loadTask.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Builds the whole JSON snapshot on the calling thread, then writes it; each key here must
     * match the key that loadData reads back.
     */
    public void saveData(Activity appActivity) {
        if (appActivity == null) {
            return;
        }

        // Day-keyed maps are written with String.valueOf keys, because JSON object keys must be
        // strings; loadData parses them back to Long.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("ltrev", historicUserData.lifeTimeRevenue);
            jsonObject.put("nItaP", historicUserData.numItAdPlacements);
            jsonObject.put("nRvaP", historicUserData.numRvAdPlacements);
            jsonObject.put("bannerCpm", new JSONArray(historicUserData.bannerCpm));
            jsonObject.put("interstitialCpm", new JSONArray(historicUserData.interstitialCpm));
            jsonObject.put("rewardedCpm", new JSONArray(historicUserData.rewardedCpm));
            jsonObject.put("iapInDollars", new JSONArray(historicUserData.iapInDollars));
            jsonObject.put("levelClearTime", new JSONArray(this.historicUserData.puzzleLevelClearTimeInSeconds));
            jsonObject.put("sessTimeDay", Util.convertHashMapListToJSONObject(this.historicUserData.sessionTimeOnDay));
            jsonObject.put("gameActionLBDay", Util.convertHashMapListToJSONObject(this.historicUserData.gameActionForLBOnDay));
            jsonObject.put("adImpressionsData", HistoricUtil.convertHashMapOfHistoricAdImpressionInfoToJSONObject(
                    this.historicUserData.adImpressionsData, dayId -> String.valueOf(dayId)));
            jsonObject.put("adRequestsData", HistoricUtil.convertListOfHistoricAdRequestInfoToJSONArray(this.historicUserData.adRequestsData));

            // Only the file write can be deferred; the JSON text is produced from the object that
            // was finished above.
            Runnable saveTask = () -> FileOperations.writeFile(appActivity, fileName, jsonObject.toString());

            // Execute in background thread if we're on the main/UI thread
            if (Util.isMainThread()) {
                CompletableFuture.runAsync(saveTask);
            } else {
                saveTask.run();
            }
        } catch (Exception e) {
            // Catches only failures in building the JSON or in a write that runs inline; the
            // future from runAsync is not kept, so a failing background write is not seen here.
            Log.e("MireVikSDK", "Supplemental: HistoricData: exception in saveData: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Adds an empty bucket for today's midnight timestamp to each day-keyed map, trims each map to
     * its ten most recent days, then saves using the SDK's current activity.
     */
    private void updateDailyInfo() {
        Logger.d("MireVikSDK", "HistoricData: Native: HistoricData: updateDailyInfo");

        long currDayId = Util.getMidnightTimestamp();

        makeDauEntryForMapType1(this.historicUserData.sessionTimeOnDay, currDayId);

        makeDauEntryForMapType1(this.historicUserData.gameActionForLBOnDay, currDayId);

        makeDauEntryForMapType2(this.historicUserData.adImpressionsData, currDayId);

        saveData(SdkManager.getInstance().appActivity);
    }

    /**
     * Replaces any entry for currDayId with an empty list, then removes the smallest day keys
     * until ten remain. For example, with days 1 to 10 stored and day 11 added, size is 11 and
     * keysToRemove is 1, so day 1 is removed.
     */
    private void makeDauEntryForMapType1(HashMap<Long, List<Integer>> map, long currDayId) {
        map.put(currDayId, new ArrayList<>());
        if (map.size() > 10) {
            List<Long> keys = new ArrayList<>(map.keySet());
            Collections.sort(keys);
            int keysToRemove = map.size() - 10;
            for (int i = 0; i < keysToRemove; i++) {
                map.remove(keys.get(i));
            }
        }
    }

    /**
     * Same ten-day trimming as makeDauEntryForMapType1, applied to the per-day impression records.
     */
    private void makeDauEntryForMapType2(HashMap<Long, List<HistoricAdImpressionInfo>> map, long currDayId) {
        map.put(currDayId, new ArrayList<>());
        if (map.size() > 10) {
            List<Long> keys = new ArrayList<>(map.keySet());
            Collections.sort(keys);
            int keysToRemove = map.size() - 10;
            for (int i = 0; i < keysToRemove; i++) {
                map.remove(keys.get(i));
            }
        }
    }

    /**
     * Records one shown ad. A banner only updates the banner CPM window and revenue, and an
     * unknown ad type only adds revenue. Rewarded and interstitial ads also update the placement
     * counters and add a per-day impression record. adType picks the CPM window while adPlacement
     * picks the counter, and the two are matched separately.
     */
    public void updateAdImpressionInfo(String adType, String adPlacement, double cpm, double rMult, double adRev) {
        long currDayId = Util.getMidnightTimestamp();

        switch (adType) {
            case "banner":
                // The oldest value is removed before the new one is added, so the list stays at
                // 100 at most: with 100 entries, index 0 goes and the new CPM becomes index 99.
                if (this.historicUserData.bannerCpm.size() >= bannerLimit) {
                    this.historicUserData.bannerCpm.remove(0);
                }
                this.historicUserData.bannerCpm.add(cpm);
                updateLifeTimeRevenue(adRev);
                // Returning here skips the placement counters and the impression record, so
                // banners never appear in the per-day averages.
                return;
            case "rewarded_video":
                if (this.historicUserData.rewardedCpm.size() >= fullScreenLimit) {
                    this.historicUserData.rewardedCpm.remove(0);
                }
                this.historicUserData.rewardedCpm.add(cpm);
                break;
            case "interstitial":
                if (this.historicUserData.interstitialCpm.size() >= fullScreenLimit) {
                    this.historicUserData.interstitialCpm.remove(0);
                }
                this.historicUserData.interstitialCpm.add(cpm);
                break;
            default:
                Logger.d("MireVikSDK", "Supplemental: HistoricData: updateCpmDataForAdType: no match found for adType: " + adType);
                updateLifeTimeRevenue(adRev);
                return;
        }

        // these will be calls for rewarded and interstitial ad types
        if (adPlacement.equals("interstitial")) {
            // Only the exact placement names interstitial and rewarded_video are counted; any
            // other placement still gets an impression record below.
            this.historicUserData.numItAdPlacements++;
        } else if (adPlacement.equals("rewarded_video")) {
            this.historicUserData.numRvAdPlacements++;
            // Also raises the rewarded placement impression count that AdCaching keeps for the
            // current session.
            AdCaching.getInstance().incNumRvAdPlacementImpsInSession();
        }

        HistoricAdImpressionInfo historicAdImpressionInfo = new HistoricAdImpressionInfo();
        historicAdImpressionInfo.aT = adType;
        historicAdImpressionInfo.aP = adPlacement;
        historicAdImpressionInfo.cpm = cpm;
        historicAdImpressionInfo.mult = rMult;

        // Impressions go into today's bucket and create it if the rollover has not made one, for
        // example when the day changes mid-session; trimming to ten days happens only in the
        // rollover.
        this.historicUserData.adImpressionsData.computeIfAbsent(
                        currDayId, ignored -> new ArrayList<>())
                .add(historicAdImpressionInfo);

        Logger.d("MireVikSDK", "Supplemental: HistoricData: updateAdImpressionInfo: " +
                adType + " " + adPlacement + " " + cpm + " " + rMult);

        // update life time revenue
        updateLifeTimeRevenue(adRev);
    }

    /**
     * Keeps one record for each (adType, loadBucket) pair, with parallel floor and success lists
     * in request order. The first matching record is reused; otherwise a new one is appended.
     * Nothing is saved here.
     */
    public void updateAdRequestInfo(String adType, int loadBucket, double floor, boolean success) {
        final int adRequestDataSizeLimit = 250;
        HistoricAdRequestInfo historicAdRequestInfo = null;
        for (HistoricAdRequestInfo info : this.historicUserData.adRequestsData) {
            if (info.aT.equals(adType) && info.loadBucket == loadBucket) {
                historicAdRequestInfo = info;
                break;
            }
        }

        if (historicAdRequestInfo == null) {
            historicAdRequestInfo = new HistoricAdRequestInfo();
            historicAdRequestInfo.aT = adType;
            historicAdRequestInfo.loadBucket = loadBucket;
            historicAdRequestInfo.floor = new ArrayList<>();
            historicAdRequestInfo.success = new ArrayList<>();

            this.historicUserData.adRequestsData.add(historicAdRequestInfo);
        }

        historicAdRequestInfo.floor.add(floor);
        historicAdRequestInfo.success.add(success);

        // Both lists grow together, so removing index 0 from both keeps them aligned: at 251
        // entries the oldest pair goes and 250 remain.
        if (historicAdRequestInfo.success.size() > adRequestDataSizeLimit) {
            historicAdRequestInfo.floor.remove(0);
            historicAdRequestInfo.success.remove(0);
        }

        Logger.d("MireVikSDK", "Supplemental: HistoricData: updateAdRequestInfo: " +
                adType + " " + loadBucket + " " + floor + " " + success);
    }

    /**
     * Ad revenue and IAP dollars both come through here, so the cohort-based LTV event check runs
     * right after each change to the total.
     */
    private void updateLifeTimeRevenue(double adRev) {
        // update life time revenue
        this.historicUserData.lifeTimeRevenue += adRev;
        AdjustConstants.checkAndFireCohortBasedLtvEvents();
    }

    /**
     * IAP amounts have no size cap, unlike the CPM and level windows, and each amount is also
     * added to lifetime revenue.
     */
    public void updateIAPInDollarsData(double iapInDollars) {
        this.historicUserData.iapInDollars.add(iapInDollars);
        updateLifeTimeRevenue(iapInDollars);
    }

    /**
     * Same evict-then-add rule as the CPM windows, with a cap of 50 clear times.
     */
    public void updatePuzzleLevelClearTime(int levelClearTime) {
        if (this.historicUserData.puzzleLevelClearTimeInSeconds.size() >= levelDataLimit) {
            this.historicUserData.puzzleLevelClearTimeInSeconds.remove(0);
        }
        this.historicUserData.puzzleLevelClearTimeInSeconds.add(levelClearTime);
    }

    /**
     * Adds to today's bucket. getSessionTimeDataForDuration sums these values later, and
     * getNumDauDaysInDuration counts any day that has a bucket as an active day.
     */
    public void updateSessionTime(int sessionTime) {
        long currDayId = Util.getMidnightTimestamp();

        this.historicUserData.sessionTimeOnDay.computeIfAbsent(
                        currDayId, ignored -> new ArrayList<>())
                .add(sessionTime);
    }

    /**
     * Unlike session time, each action is saved to disk at once.
     */
    public void updateGameActionForLB(int action) {
        long currDayId = Util.getMidnightTimestamp();

        this.historicUserData.gameActionForLBOnDay.computeIfAbsent(
                        currDayId, ignored -> new ArrayList<>())
                .add(action);
        saveData(SdkManager.getInstance().appActivity);
    }

    /**
     * Maps the ad type to its CPM window; an unknown type gives an empty list.
     */
    public List<Double> getCpmDataForAdType(String adType, int days) {
        switch (adType) {
            case "banner":
                return getCpmData(this.historicUserData.bannerCpm, days);
            case "rewarded_video":
                return getCpmData(this.historicUserData.rewardedCpm, days);
            case "interstitial":
                return getCpmData(this.historicUserData.interstitialCpm, days);
            default:
                Logger.d("MireVikSDK", "Supplemental: HistoricData: getCpmDataForAdType: no match found for adType: " + adType);
                return new ArrayList<>();
        }
    }

    /**
     * days is a count of the most recent entries, not calendar days: with 30 stored values and
     * days = 5, startIndex is 25 and indices 25 to 29 are returned. Every branch returns a new
     * list, so callers cannot change the stored window through it.
     */
    private List<Double> getCpmData(List<Double> cpmData, int days) {
        if (cpmData == null || cpmData.size() == 0 || days <= 0) {
            return new ArrayList<>();
        }

        if (days >= cpmData.size()) {
            return new ArrayList<>(cpmData);
        }
        int startIndex = cpmData.size() - days;
        return new ArrayList<>(cpmData.subList(startIndex, cpmData.size()));
    }

    /**
     * The total includes both ad revenue and IAP dollars, since both go through
     * updateLifeTimeRevenue.
     */
    public double getLifeTimeRevenueEarned() {
        return this.historicUserData.lifeTimeRevenue;
    }

    /**
     * Sums every stored session time for day ids in the inclusive range; the bounds are compared
     * with midnight timestamps, so they must be in the same units. With no stored days in range,
     * the result is 0.
     */
    public int getSessionTimeDataForDuration(long sessionTimeStartDuration, long sessionTimeEndDuration) {
        int sum = 0;
        for (Map.Entry<Long, List<Integer>> entry : this.historicUserData.sessionTimeOnDay.entrySet()) {
            Long dayId = entry.getKey();
            if (dayId >= sessionTimeStartDuration && dayId <= sessionTimeEndDuration) {
                sum += entry.getValue().stream().mapToInt(Integer::intValue).sum();
            }
        }
        return sum;
    }

    /**
     * Same inclusive day-range sum as the session time sum, applied to leaderboard action values.
     */
    public int getGameActionDataForLBForDuration(long actionCountStartDuration, long actionCountEndDuration) {
        int sum = 0;
        for (Map.Entry<Long, List<Integer>> entry : this.historicUserData.gameActionForLBOnDay.entrySet()) {
            Long dayId = entry.getKey();
            if (dayId >= actionCountStartDuration && dayId <= actionCountEndDuration) {
                sum += entry.getValue().stream().mapToInt(Integer::intValue).sum();
            }
        }
        return sum;
    }

    /**
     * Counts days in range that have a session-time bucket, including buckets that are still
     * empty, since the rollover creates an empty bucket at the start of each day.
     */
    public int getNumDauDaysInDuration(long startDayId, long endDayId) {
        int dauDaysCount = 0;
        for (Map.Entry<Long, List<Integer>> entry : this.historicUserData.sessionTimeOnDay.entrySet()) {
            Long dayId = entry.getKey();
            if (dayId >= startDayId && dayId <= endDayId) {
                dauDaysCount++;
            }
        }
        return dauDaysCount;
    }

    /**
     * Returns the lifetime counters kept by updateAdImpressionInfo; those counters are not trimmed
     * by day.
     */
    public int getCountOfImpsForAdPlacement(String adPlacement) {
        switch (adPlacement) {
            case "rewarded_video":
                return this.historicUserData.numRvAdPlacements;
            case "interstitial":
                return this.historicUserData.numItAdPlacements;
            default:
                Logger.d("MireVikSDK", "Supplemental: HistoricData: getCountOfImpsForAdPlacement: no match found for adPlacement: " + adPlacement);
                return 0;
        }
    }

    /**
     * Averages the per-day CPM totals for the placement over up to `days` stored days, skipping
     * the newest stored day. The divisor is the number of days examined, not the number of
     * impressions. For example, with keys D3, D2, D1 and days = 5, daysToProcess is min(5, 2) = 2,
     * so D2 and D1 are summed; totals of 1.5 and 2.5 give 4.0 / 2 = 2.0.
     */
    public double getAvgCpmForAdPlacementForLastNDauDays(String adPlacement, int days) {
        if (adPlacement == null || adPlacement.isEmpty()) {
            return 0.0;
        }
        try {
            // Get all day IDs sorted in descending order (newest first)
            List<Long> sortedDayIds = new ArrayList<>(this.historicUserData.adImpressionsData.keySet());
            sortedDayIds.sort(Collections.reverseOrder());

            double totalCpm = 0.0;
            // With no stored days, size - 1 is -1; with days <= 0 the count is also at most 0. In
            // both cases the loop does not run and the method returns 0.0.
            int daysToProcess = Math.min(days, sortedDayIds.size() - 1); // Exclude the latest day

            // Start processing from index 1 (skip the most recent day)
            for (int i = 1; i <= daysToProcess && i < sortedDayIds.size(); i++) {
                Long dayId = sortedDayIds.get(i);
                List<HistoricAdImpressionInfo> impressions = this.historicUserData.adImpressionsData.get(dayId);

                if (impressions != null) {
                    for (int j = 0; j < impressions.size(); j++) {
                        HistoricAdImpressionInfo info = impressions.get(j);
                        // Matching is by placement only, so records with different ad types but
                        // the same placement are added together.
                        if (info != null && info.aP.equals(adPlacement)) {
                            totalCpm += info.cpm;
                        }
                    }
                }
            }

            // Calculate average based on actual number of days processed
            int actualDaysProcessed = Math.min(days, sortedDayIds.size() - 1);
            Logger.d("MireVikSDK", "Supplemental: HistoricData: getAvgCpmForAdPlacementForLastNDauDays: " +
                    adPlacement + " " + days + " " + actualDaysProcessed + " " + totalCpm);

            // Days that are examined but have no matching impression still count in the divisor,
            // which lowers the average.
            if (actualDaysProcessed > 0) {
                return totalCpm / actualDaysProcessed;
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Supplemental: HistoricData: getAvgCpmForAdPlacementForLastNDauDays: exception: " + e);
        }
        return 0.0;
    }

    /**
     * Uses the same day selection and divisor as the CPM average, but counts matching impressions:
     * for example, 6 impressions across 2 examined days gives 3.0.
     */
    public double getAvgImpsForAdPlacementForLastNDauDays(String adPlacement, int days) {
        if (adPlacement == null || adPlacement.isEmpty()) {
            return 0.0;
        }
        try {
            // Get all day IDs sorted in descending order (newest first)
            List<Long> sortedDayIds = new ArrayList<>(this.historicUserData.adImpressionsData.keySet());
            sortedDayIds.sort(Collections.reverseOrder());

            int totalImpressions = 0;
            int daysToProcess = Math.min(days, sortedDayIds.size() - 1); // Exclude the latest day

            // Start processing from index 1 (skip the most recent day)
            for (int i = 1; i <= daysToProcess && i < sortedDayIds.size(); i++) {
                Long dayId = sortedDayIds.get(i);
                List<HistoricAdImpressionInfo> impressions = this.historicUserData.adImpressionsData.get(dayId);

                if (impressions != null) {
                    for (int j = 0; j < impressions.size(); j++) {
                        HistoricAdImpressionInfo info = impressions.get(j);
                        if (info != null && info.aP.equals(adPlacement)) {
                            totalImpressions++;
                        }
                    }
                }
            }

            // Calculate average based on actual number of days processed
            int actualDaysProcessed = Math.min(days, sortedDayIds.size() - 1);
            Logger.d("MireVikSDK", "Supplemental: HistoricData: getAvgImpsForAdPlacementForLastNDauDays: " +
                    adPlacement + " " + days + " " + actualDaysProcessed + " " + totalImpressions);

            if (actualDaysProcessed > 0) {
                return (double) totalImpressions / actualDaysProcessed;
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Supplemental: HistoricData: getAvgImpsForAdPlacementForLastNDauDays: exception: " + e);
        }
        return 0.0;
    }

    /**
     * Returns the success share over one block of requestsToConsider requests for the (adType,
     * loadBucket) record, counting back from the newest after skipping numBlocksToSkip whole
     * blocks. Returns -1.0 when the history is too short to fill the block. Returns 0.0 for
     * invalid input, for a thrown exception, or when requestsToConsider <= 0.
     */
    public double getFillRateForAdTypeAndAdLoadBucket(String adType, int loadBucket, int numBlocksToSkip, int requestsToConsider) {
        if (adType == null || adType.isEmpty() || loadBucket == -1) {
            return 0.0;
        }
        try {
            // Find the matching HistoricAdRequestInfo
            HistoricAdRequestInfo adRequestInfo = null;
            for (int i = 0; i < this.historicUserData.adRequestsData.size(); i++) {
                HistoricAdRequestInfo info = this.historicUserData.adRequestsData.get(i);
                if (info != null && info.aT.equals(adType) && info.loadBucket == loadBucket) {
                    adRequestInfo = info;
                    break;
                }
            }

            // Calculate success rate
            int successCount = 0;
            if (adRequestInfo != null) {
                List<Boolean> successList = adRequestInfo.success;

                // Skip the most recent blocks of requestsToConsider requests
                int startIndex = successList.size() - 1 - (numBlocksToSkip * requestsToConsider);
                int remaining = requestsToConsider;
                int currIndex = startIndex;
                while (remaining > 0 && currIndex >= 0) {
                    // The upper-bound check skips indices past the end, which occur when the skip
                    // product is negative.
                    if (currIndex < successList.size() && successList.get(currIndex)) {
                        successCount++;
                    }
                    remaining--;
                    currIndex--;
                }
                // The method returns -1.0 only when the index ran out before the block was filled;
                // when the block is filled exactly at index 0, the rate is returned as usual.
                if (currIndex < 0 && remaining > 0) {
                    Logger.d("MireVikSDK", "Supplemental: HistoricData: getFillRateForAdTypeAndAdLoadBucket: not enough data present: " +
                            adType + " " + loadBucket + " " + numBlocksToSkip + " " + requestsToConsider + " " + successCount + " " + currIndex + " " + remaining);
                    return -1.0;
                }
            }
            Logger.d("MireVikSDK", "Supplemental: HistoricData: getFillRateForAdTypeAndAdLoadBucket: " +
                    adType + " " + loadBucket + " " + numBlocksToSkip + " " + requestsToConsider + " " + successCount);

            // With no matching record, successCount stays 0, so the result here is 0.0 rather than
            // -1.0.
            if (requestsToConsider > 0) {
                return (double) successCount / requestsToConsider;
            }
        } catch (Exception e) {
            Logger.d("MireVikSDK", "Supplemental: HistoricData: getFillRateForAdTypeAndAdLoadBucket: exception: " + e);
        }
        return 0.0;
    }

}
