/*
 * Keeps each user's A/B experiment assignments: it loads them from a JSON file, refreshes them
 * from a downloaded config, and answers which variant a caller should use. On startup, initialise
 * reads the saved state. syncToServer throttles calls to downloadExperiments, whose respHandler
 * compares each server experiment with the stored UserExperiment and allocates, reallocates or
 * keeps the variant. It then queues tracking for changes, marks the data as downloaded and writes
 * everything back. A user is placed by hashing the user id with the experiment's timestamp and
 * name into a bucket, which is looked up in per-variant bucket lists built from the variant
 * weights.
 */
package com.ads.sdk.supplemental.experiment;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.ads.sdk.SdkManager;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.diskIOManager.FileOperations;
import com.ads.sdk.supplemental.downloadManager.DownloadManager;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.user.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ExperimentManager {

    /**
     * Lazily created single instance returned by getInstance; all state below lives on it.
     */
    private static ExperimentManager experimentManager = null;
    private static final String fileName = "exp_data.json";

    /**
     * Set to true once a server response has been handled, including the case where its version is
     * not newer.
     */
    public AtomicBoolean downloaded = new AtomicBoolean(false);
    /**
     * Set only when reading or parsing the saved file throws; the map may then hold the records
     * parsed before the failure.
     */
    public boolean dataLoadFailed = false;

    private boolean initDone = false;
    /**
     * Time of the last download attempt, in the same units as the curTime passed to syncToServer;
     * starting at 0 lets the first call download once curTime reaches the sync interval.
     */
    private long lastSyncAt = 0;

    /**
     * Stored assignments keyed by experiment name; respHandler adds and replaces entries but never
     * removes experiments missing from a response.
     */
    private HashMap<String, UserExperiment> userExperiments = new HashMap<>();
    /**
     * Config version as a numeric string; the "0" default lets any positive server version count
     * as new.
     */
    private String curVersion = "0";

    private ExperimentManager() {}

    public static ExperimentManager getInstance() {
        if (experimentManager == null) {
            experimentManager = new ExperimentManager();
        }
        return experimentManager;
    }

    /**
     * Returns "1" when this build has a code version for the experiment and that version is not in
     * the experiment's off list, else "0"; the flag goes into the tracking record.
     */
    private static String isUserCodeVersionAllowedForExperiment(UserExperiment uExp) {
        List<String> offVersions = uExp.experiment.offCodeVersions;
        String cvForExp = ExperimentConstants.getCodeVersion(uExp.experiment.name);
        if (!cvForExp.isEmpty() && !offVersions.contains(cvForExp)) {
            return "1";
        }
        return "0";
    }

    /**
     * Order-sensitive comparison: the final Objects.equals compares element by element, so
     * ["1","2"] and ["2","1"] differ.
     */
    private static <T> boolean areListsEqual(List<T> list1, List<T> list2) {
        if (list1 == list2) return true;
        if (list1 == null || list2 == null) return false;

        if (list1.isEmpty() && list2.isEmpty()) {
            return true;
        }
        if (list1.isEmpty() || list2.isEmpty()) {
            return false;
        }

        if (list1.size() != list2.size()) return false;

        return Objects.equals(list1, list2);
    }

    /**
     * One-shot guard: initDone is set before loading, so a later call returns at once even if the
     * first load failed.
     */
    public CompletableFuture<Void> initialise(Activity activity) {
        if (initDone || activity == null) return CompletableFuture.completedFuture(null);
        initDone = true;
        return loadData(activity);
    }

    /**
     * Lets the shared hardcoded-experiment manager allocate its experiments, then persists them
     * together with the current user experiments.
     */
    public void performHardcodedExperimentsAllocations(Activity activity) {
        com.mirevik.common.supplemental.experiment.ExperimentManager.INSTANCE.performHardcodedExperimentsAllocations();
        saveData(activity);
    }

    /**
     * The returned future completes once parsing ends; from the main thread the job runs on the
     * common pool, otherwise it runs inline and an already-completed future is returned.
     */
    private CompletableFuture<Void> loadData(Activity activity) {
        if (activity == null) return CompletableFuture.completedFuture(null);
        Runnable job = () -> {
            try {
                String json_str = FileOperations.readFile(activity, fileName);
                // An empty or absent file leaves the in-memory state as it is.
                if (json_str.isEmpty()) return;

                userExperiments = new HashMap<>();
                curVersion = "0";

                JSONObject jsonObject = new JSONObject(json_str);

                String tempVersion = jsonObject.optString("version");
                if (!tempVersion.isEmpty()) {
                    curVersion = tempVersion;
                }

                String userExpStr = jsonObject.optString("userExp");
                if (!userExpStr.isEmpty()) {
                    // Records are separated by ';' and fields by ':' in the order name, version,
                    // timestamp, off code versions, variant weights, chosen variant, hash,
                    // distributions, then an optional on flag; records with fewer than 8 fields
                    // are skipped.
                    String[] userExpStrParts = userExpStr.split(";");
                    for (String s : userExpStrParts) {
                        String[] parts2 = s.split(":");
                        if (parts2.length >= 8) {
                            Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: loadData: userExperiments 1: " + Arrays.toString(parts2));
                            String name = parts2[0];
                            String version = parts2[1];
                            String timestamp = parts2[2];
                            List<String> offCodeVersions = Util.parseStringToStringList(parts2[3], "_");
                            List<String> variants = Util.parseStringToStringList(parts2[4], "_");
                            String chosenVariant = parts2[5];
                            String hashValue = parts2[6];
                            // Distributions look like "0=0_1_2^1=3_4": entries split on '^', key
                            // and list split on '=', and numbers split on '_'.
                            HashMap<Integer, List<Integer>> distributions = Util.parseStringToHashMapWithList(parts2[7], "\\^", "=", "_", Integer::parseInt, Integer::parseInt);
                            // The on flag is optional so records written without it still load,
                            // with an empty flag.
                            String experimentOnFlag = (parts2.length > 8) ? parts2[8] : "";
                            Experiment experiment = new Experiment(name, version, timestamp, offCodeVersions, variants, experimentOnFlag);
                            UserExperiment ue = new UserExperiment(experiment, chosenVariant, hashValue, distributions);
                            userExperiments.put(name, ue);
                        }
                    }
                    Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: loadData: userExperiments: " + userExperiments.toString());
                }

                String hardcodedExperimentsData = jsonObject.optString("userHardcodedExp");
                com.mirevik.common.supplemental.experiment.ExperimentManager.INSTANCE.loadHardcodedExperiments(hardcodedExperimentsData);
            } catch (Exception e) {
                Log.e("MireVikSDK", ("Experiments: Native: ExperimentManager: loadData: exception: " + e.getMessage()));
                dataLoadFailed = true;
            }
        };
        // Same threading rule as the write path, keeping file access off the main thread.
        if (Util.isMainThread()) {
            return CompletableFuture.runAsync(job);
        } else {
            job.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Serialises every stored experiment with UserExperiment.parseToString plus the hardcoded data
     * and version, using the layout that loadData reads.
     */
    private void saveData(Activity activity) {
        try {
            StringBuilder userExpStr = new StringBuilder();
            for (String k : userExperiments.keySet()) {
                UserExperiment ue = userExperiments.get(k);
                if (ue == null) continue;
                if (userExpStr.length() > 0) {
                    userExpStr.append(";");
                }
                userExpStr.append(ue.parseToString());
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userExp", userExpStr.toString());
            jsonObject.put("userHardcodedExp", com.mirevik.common.supplemental.experiment.ExperimentManager.INSTANCE.getHardcodedExperimentsDataToSave());
            jsonObject.put("version", curVersion);
            saveData(activity, jsonObject.toString());
        } catch (Exception e) {
            Log.e("MireVikSDK", ("Experiments: Native: ExperimentManager: saveData: exception: " + e.getMessage()));
        }
    }

    /**
     * The write is fire-and-forget when called from the main thread; nothing waits for it to
     * finish.
     */
    private void saveData(Activity activity, String jsonStr) {
        if (activity == null) return;
        Runnable job = () -> {
            FileOperations.writeFile(activity, fileName, jsonStr);
        };
        if (Util.isMainThread()) {
            CompletableFuture.runAsync(job);
        } else {
            job.run();
        }
    }

    public void syncToServer(Activity activity, long curTime) {
        // Throttles downloads: with an interval of 600, calls at 100 and 650 are skipped, while a
        // call at 700 downloads.
        if ((curTime - lastSyncAt) < Constants.ExperimentsSyncInterval) {
            return;
        }
        // Updated before the download starts, so a failed download still waits a full interval
        // before the next try.
        lastSyncAt = curTime;
        downloadExperiments(activity);
    }

    private void downloadExperiments(Activity activity) {
        String url = getConfigUrl();
        DownloadManager.downloadJson(activity, url, result -> {
            try {
                Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: downloadExperiments: onDownloadSuccess: " + result);
                respHandler(activity, result);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Applies a downloaded config: it checks the version, reconciles each experiment, queues
     * tracking, signals config-dependent features, then persists the state.
     */
    private void respHandler(Activity activity, String result) {
        try {
            if (result == null || result.isEmpty()) {
                return;
            }

            if (userExperiments == null) {
                userExperiments = new HashMap<>();
            }

            JSONObject jsonResponse = new JSONObject(result);

            String newVersion = jsonResponse.optString("version");
            Logger.d("MireVikSDK", "ExperimentManager: respHandler: version check: " + newVersion + " " + curVersion);
            if (Util.isValidString(newVersion)) {
                // Both versions must be integers; a non-numeric value throws, the outer catch logs
                // it, and downloaded stays unset. A version at or below the stored one still marks
                // the data as downloaded and starts the dependent features, without changing any
                // assignment.
                if (Integer.parseInt(newVersion) <= Integer.parseInt(curVersion)) {
                    Logger.d("MireVikSDK", "ExperimentManager: respHandler: version check: old version received");
                    downloaded.set(true);
                    SdkManager.getInstance().initConfigDependentFeatures();
                    return;
                } else {
                    Logger.d("MireVikSDK", "ExperimentManager: respHandler: version check: new version received");
                    curVersion = newVersion;
                }
            }

            StringBuilder trackingData = new StringBuilder();
            Iterator<String> iterator = jsonResponse.keys();
            // Each top-level key whose value is a JSON object is one experiment named by that key;
            // the string "version" entry is skipped by the instanceof check.
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = jsonResponse.get(key);
                if (value instanceof JSONObject) {
                    JSONObject gameExperiment = (JSONObject) value;
                    String version = gameExperiment.optString("ev", "");
                    String timestamp = gameExperiment.optString("ts", "");
                    String offCodeVersionsStr = gameExperiment.optString("off_cv", "");
                    List<String> offCodeVersions = Util.parseStringToStringList(offCodeVersionsStr, "_");
                    String variantsStr = gameExperiment.optString("info", "");
                    List<String> variants = Util.parseStringToStringList(variantsStr, "_");
                    String experimentOnFlag = gameExperiment.optString("on_flag", "");
                    Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: respHandler: gameExperiment: " + version + " " + timestamp + " " + offCodeVersions + " " + variants + " " + experimentOnFlag);
                    Experiment experiment = new Experiment(key, version, timestamp, offCodeVersions, variants, experimentOnFlag);
                    UserExperiment userExperiment = userExperiments.get(key);

                    // Computed before the stored record is replaced, so it compares the server
                    // experiment against the old state.
                    boolean changeDetected = shouldFireTracking(experiment, userExperiment);

                    boolean trackingDataChanged = true;
                    // A missing record gets a fresh allocation; a new timestamp also gets one,
                    // with a new hash, since the timestamp is part of the hash input; a new
                    // version keeps the hash and shifts buckets; a changed on flag alone is copied
                    // in place.
                    if (userExperiment == null) {
                        Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: respHandler: allocateVariant");
                        userExperiment = allocateVariant(experiment);
                    } else if (!(userExperiment.experiment.timestamp.equals(experiment.timestamp))) {
                        Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: respHandler: performCompleteReallocation");
                        userExperiment = performCompleteReallocation(experiment);
                    } else if (!(userExperiment.experiment.version.equals(experiment.version))) {
                        Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: respHandler: performLimitedReallocation");
                        userExperiment = performLimitedReallocation(userExperiment, experiment);
                    } else if (!(userExperiment.experiment.expOnFlag.equals(experiment.expOnFlag))) {
                        Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: respHandler: experimentOnFlag status changed");
                        userExperiment.experiment.expOnFlag = experiment.expOnFlag;
                    } else {
                        // Changes only to the off list or the variant weights are not applied to
                        // the stored record, yet shouldFireTracking still reports them, so
                        // tracking is sent with the stored values.
                        trackingDataChanged = false;
                    }
                    // Allocation returns null when it fails, and the old record is then kept.
                    if (trackingDataChanged && userExperiment != null) {
                        userExperiments.put(key, userExperiment);
                    }

                    if (changeDetected && userExperiment != null) {
                        if (trackingData.length() > 0) {
                            trackingData.append("^");
                        }
                        // Tracking record layout:
                        // name:version:codeVersion:allowed:offVersions:chosenVariant:onFlag, with
                        // records joined by '^'.
                        String experimentTracking = userExperiment.experiment.name + ":" + userExperiment.experiment.version + ":" + ExperimentConstants.getCodeVersion(userExperiment.experiment.name) + ":" + isUserCodeVersionAllowedForExperiment(userExperiment) + ":" + String.join("_", userExperiment.experiment.offCodeVersions) + ":" + userExperiment.chosenVariant + ":" + userExperiment.experiment.expOnFlag;
                        trackingData.append(TrackerController.getInstance().createSharedTracking("experiment", experimentTracking, ""));
                    }
                }
            }
            if (trackingData.length() > 0) {
                TrackerController.getInstance().updateInPendingTracking(trackingData.toString());
            }

            downloaded.set(true);
            SdkManager.getInstance().initConfigDependentFeatures();

            // Same serialisation as saveData(activity), repeated here so the write happens after
            // the dependent features are started.
            StringBuilder userExpStr = new StringBuilder();
            for (String k : userExperiments.keySet()) {
                UserExperiment ue = userExperiments.get(k);
                if (ue == null) continue;
                if (userExpStr.length() > 0) {
                    userExpStr.append(";");
                }
                userExpStr.append(ue.parseToString());
            }

            Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: respHandler: userExpStr: " + userExpStr);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userExp", userExpStr.toString());
            jsonObject.put("userHardcodedExp", com.mirevik.common.supplemental.experiment.ExperimentManager.INSTANCE.getHardcodedExperimentsDataToSave());
            jsonObject.put("version", curVersion);
            saveData(activity, jsonObject.toString());

        } catch (Exception e) {
            Log.e("MireVikSDK", ("Experiments: Native: ExperimentManager: respHandler: exception: " + e.getMessage()));
        }
    }

    /**
     * Starts from an empty distribution so that getVariantForExperiment builds the bucket lists
     * directly from the weights; placeholder values of "0" are replaced by the hash and the chosen
     * variant.
     */
    protected UserExperiment allocateVariant(Experiment experiment) {
        if (experiment == null) return null;
        try {
            UserExperiment userExperiment = new UserExperiment(experiment, "0", "0", new HashMap<>());
            userExperiment = getHashForExperiment(userExperiment, experiment);
            return getVariantForExperiment(userExperiment, experiment);
        } catch (Exception e) {
            Log.e("MireVikSDK", "Experiments: Native: ExperimentManager: allocateVariant: exception: " + e.getMessage());
            return null;
        }
    }

    private UserExperiment performCompleteReallocation(Experiment experiment) {
        if (experiment == null) return null;
        return allocateVariant(experiment);
    }

    /**
     * Keeps the user's hash so that only buckets whose variant weights changed move. The old
     * experiment must still be attached during getVariantForExperiment, because its variants serve
     * as the current weights; the new experiment is attached only afterwards. A record without a
     * hash gets a full allocation instead.
     */
    private UserExperiment performLimitedReallocation(UserExperiment userExperiment, Experiment experiment) {
        if (userExperiment == null || experiment == null) return null;
        try {
            if (userExperiment.hashValue == null || userExperiment.hashValue.isEmpty()) {
                return allocateVariant(experiment);
            }

            userExperiment = getVariantForExperiment(userExperiment, experiment);
            userExperiment.experiment = experiment;

            return userExperiment;
        } catch (Exception e) {
            Log.e("MireVikSDK", "Experiments: Native: ExperimentManager: performLimitedReallocation: exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Hashes "userId|timestamp|name" with SHA-256, folds the first four digest bytes big-endian
     * into an int, and stores its absolute value modulo 100 as the user's bucket; a digest failure
     * stores "0".
     */
    private UserExperiment getHashForExperiment(UserExperiment userExperiment, Experiment experiment) {
        if (userExperiment == null || experiment == null) return null;

        try {
            String data = String.join("|", User.getInstance().userData.userId, experiment.timestamp, experiment.name);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            int hashInt = 0;
            for (int i = 0; i < 4 && i < hashBytes.length; i++) {
                hashInt = (hashInt << 8) | (hashBytes[i] & 0xFF);
            }
            userExperiment.hashValue = String.valueOf(Math.abs(hashInt) % 100);
        } catch (Exception e) {
            userExperiment.hashValue = "0";
        }

        Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: getHashForExperiment: " + experiment + " " + userExperiment + " " + userExperiment.hashValue);

        return userExperiment;
    }

    /**
     * Variant weights are string integers indexed by position; each variant owns the bucket
     * numbers listed for its index in distributions.
     */
    private UserExperiment getVariantForExperiment(UserExperiment userExperiment, Experiment experiment) {
        if (userExperiment == null || experiment == null) return null;

        List<String> curVariants = userExperiment.experiment.variants;
        List<String> newVariants = experiment.variants;

        Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: " + curVariants + " " + newVariants);

        // Fresh layout: weights ["50","30","20"] give variant 0 buckets 0–49, variant 1 buckets
        // 50–79 and variant 2 buckets 80–99.
        if (userExperiment.distributions.size() == 0) {
            int curNumber = 0;
            for (int i = 0; i < newVariants.size(); i++) {
                int newVariantWeight = Integer.parseInt(newVariants.get(i));
                List<Integer> newVariantNumbers = new ArrayList<>();
                for (int j = curNumber; j < (curNumber + newVariantWeight); j++) {
                    newVariantNumbers.add(j);
                }
                userExperiment.distributions.put(i, newVariantNumbers);
                curNumber += newVariantWeight;
            }
        } else {
            // Compares the weights by index; variants present only in the new list are increases
            // by their whole weight, and variants present only in the old list are reductions by
            // their whole weight.
            List<Pair<Integer, Integer>> toReduceWeights = new ArrayList<>();
            List<Pair<Integer, Integer>> toIncreaseWeights = new ArrayList<>();
            // walk until both the old and the new variant lists are exhausted
            for (int i = 0; ; i++) {
                if (i < newVariants.size() && i < curVariants.size()) {
                    int newWeight = Integer.parseInt(newVariants.get(i));
                    int curWeight = Integer.parseInt(curVariants.get(i));
                    if (newWeight < curWeight) {
                        int diff = newWeight - curWeight;
                        toReduceWeights.add(new Pair<>(i, Math.abs(diff)));
                    } else if (newWeight > curWeight) {
                        int diff = newWeight - curWeight;
                        toIncreaseWeights.add(new Pair<>(i, Math.abs(diff)));
                    }
                } else if (i < newVariants.size()) {
                    int newWeight = Integer.parseInt(newVariants.get(i));
                    toIncreaseWeights.add(new Pair<>(i, newWeight));
                } else if (i < curVariants.size()) {
                    int curWeight = Integer.parseInt(curVariants.get(i));
                    toReduceWeights.add(new Pair<>(i, curWeight));
                } else {
                    break;
                }
            }

            Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: changed data: " + toReduceWeights + " " + toIncreaseWeights);

            // Works on copied lists, so the stored distributions change only at the final
            // assignment.
            HashMap<Integer, List<Integer>> curDistributions = new HashMap<>();
            userExperiment.distributions.forEach((k, v) -> curDistributions.put(k, new ArrayList<>(v)));

            List<Integer> freeNumbers = new ArrayList<>();
            // Each reduced variant gives up its highest bucket numbers. Example: weights going
            // from ["50","50"] to ["30","50","20"] free buckets 30–49 from variant 0.
            for (Pair<Integer, Integer> r : toReduceWeights) {
                if (curDistributions.containsKey(r.first)) {
                    List<Integer> x = curDistributions.get(r.first);
                    if (x == null) continue;
                    Collections.sort(x);
                    int s = Math.max(0, x.size() - r.second);
                    freeNumbers.addAll(x.subList(s, x.size()));
                    x.subList(s, x.size()).clear();
                    if (x.size() == 0) {
                        curDistributions.remove(r.first);
                    } else curDistributions.put(r.first, x);
                }
            }
            Collections.sort(freeNumbers);

            Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: freeNumbers: " + freeNumbers);
            Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: curDistributions: " + curDistributions);

            // Freed buckets go out lowest first, in order of increasing index; in the example, new
            // variant 2 takes 30–49, so a user with hash 40 moves from variant 0 to 2 while hash
            // 10 stays. Leftover freed buckets belong to no variant, and an increase larger than
            // the pool gets only what is left.
            for (Pair<Integer, Integer> r : toIncreaseWeights) {
                if (curDistributions.containsKey(r.first)) {
                    List<Integer> x = curDistributions.get(r.first);
                    if (x == null) continue;
                    int s = r.second;
                    for (int i = 0; i < freeNumbers.size() && i < s; i++) {
                        x.add(freeNumbers.get(i));
                    }
                    curDistributions.put(r.first, x);
                    freeNumbers.subList(0, Math.min(s, freeNumbers.size())).clear();
                } else {
                    List<Integer> x = new ArrayList<>();
                    int s = r.second;
                    for (int i = 0; i < freeNumbers.size() && i < s; i++) {
                        x.add(freeNumbers.get(i));
                    }
                    curDistributions.put(r.first, x);
                    freeNumbers.subList(0, Math.min(s, freeNumbers.size())).clear();
                }
            }

            userExperiment.distributions = curDistributions;
        }

        Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: userExperiment.distributions: " + userExperiment.distributions);

        int hashValue = Integer.parseInt(userExperiment.hashValue);
        String chosenVariant = "0";
        // The variant whose list contains the hash wins; when no list contains it, "0" is kept.
        for (Map.Entry<Integer, List<Integer>> entry : userExperiment.distributions.entrySet()) {
            int variant = entry.getKey();
            List<Integer> numbers = entry.getValue();
            if (numbers.contains(hashValue)) {
                chosenVariant = "" + variant;
            }
        }

        userExperiment.chosenVariant = chosenVariant;

        Logger.d("MireVikSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: updated userExp: " + userExperiment);

        return userExperiment;
    }

    /**
     * Returns 0 for an unknown experiment, an on flag of "0", a build without a code version for
     * it, an off-listed code version or an empty choice. Negative values are raised to 0, and
     * parse errors also give 0.
     */
    public int getChosenVariant(String experimentKey) {
        try {
            if (userExperiments == null || !userExperiments.containsKey(experimentKey)) {
                return 0;
            }

            UserExperiment ue = userExperiments.get(experimentKey);
            if (ue == null || ue.experiment.expOnFlag.equals("0")) return 0;

            List<String> offVersions = ue.experiment.offCodeVersions;
            String cvForExp = ExperimentConstants.getCodeVersion(experimentKey);
            int r = (!cvForExp.isEmpty() && !offVersions.contains(cvForExp) && !ue.chosenVariant.isEmpty()) ? Integer.parseInt(ue.chosenVariant) : 0;
            return Math.max(r, 0);

        } catch (Exception e) {
            Log.e("MireVikSDK", "Experiments: Native: ExperimentManager: getChosenVariant: exception: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Same rules as getChosenVariant, but only for keys starting with "game_" and using the code
     * version the caller supplies.
     */
    public int getChosenVariantForGame(String experimentKey, String codeVersion) {
        // A null or empty code version becomes "-1", so it is switched off only if "-1" appears in
        // the off list.
        if(codeVersion == null || codeVersion.isEmpty()){
            codeVersion = "-1";
        }
        try {
            if (userExperiments == null || !userExperiments.containsKey(experimentKey) || !experimentKey.startsWith("game_")) {
                return 0;
            }

            UserExperiment ue = userExperiments.get(experimentKey);
            if (ue == null || ue.experiment.expOnFlag.equals("0")) return 0;

            List<String> offVersions = ue.experiment.offCodeVersions;
            int r = (!offVersions.contains(codeVersion) && !ue.chosenVariant.isEmpty()) ? Integer.parseInt(ue.chosenVariant) : 0;
            return Math.max(r, 0);

        } catch (Exception e) {
            Log.e("MireVikSDK", "Experiments: Native: ExperimentManager: getChosenVariantForGame: exception: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Builds the config address by filling the environment, a fixed "0" client segment, the
     * company name and the game id into the template.
     */
    private String getConfigUrl() {
        String url = "https://www.sample-studio.example/misc_web_server/experiments/v2/%env%/%cli%/%name%/%gid%/config.json";
        url = url.replace("%env%", Constants.Env);
        url = url.replace("%cli%", "0");
        url = url.replace("%name%", Constants.GetCompanyName());
        url = url.replace("%gid%", "" + Constants.GetGameId());
        return url;
    }

    /**
     * Returns true for a new experiment, or when any of the timestamp, version, off code versions,
     * variant weights or on flag differ from the stored copy.
     */
    private boolean shouldFireTracking(Experiment newExperiment, UserExperiment existingUserExperiment) {
        if (existingUserExperiment == null || newExperiment == null || existingUserExperiment.experiment == null) return true;
        if (!newExperiment.timestamp.equals(existingUserExperiment.experiment.timestamp)) {
            return true;
        } else if (!newExperiment.version.equals(existingUserExperiment.experiment.version)) {
            return true;
        } else if (!areListsEqual(newExperiment.offCodeVersions, existingUserExperiment.experiment.offCodeVersions)) {
            return true;
        } else if (!areListsEqual(newExperiment.variants, existingUserExperiment.experiment.variants)) {
            return true;
        } else if (!newExperiment.expOnFlag.equals(existingUserExperiment.experiment.expOnFlag)) {
            return true;
        } else {
            return false;
        }
    }

}
