package com.ads.sdk.supplemental;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Pair;

import com.ads.sdk.SdkManager;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.mediation.features.adCaching.AdCaching;
import com.ads.sdk.ads.model.EventsTracker;
import com.ads.sdk.impl.leaderboard.Leaderboard;
import com.ads.sdk.impl.puzzleMaster.PuzzleMaster;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.user.User;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared across the SDK, plus one background ticker that drives periodic sync and
 * save work. Timestamps here are Unix seconds unless the name ends in Ms.
 */
public class Util {
    private static final String BASE62_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int BASE = 62;
    /**
     * A single thread, so the periodic steps never overlap one another. The ticker counter is
     * written only from this thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static int buildNumber = 0;
    private static int ticker = 0;

    public static void startTicker() {
        // The first run is 10 s after start. Fixed delay means each 1 s gap starts after the
        // previous run ends, so slow steps stretch every cadence below. Each call schedules
        // another task, and both would advance the ticker, so call this once. An exception
        // escaping checkAndSyncToServer cancels all later runs of this task.
        scheduler.scheduleWithFixedDelay(
                Util::checkAndSyncToServer, 10L, 1L, TimeUnit.SECONDS);
    }

    /**
     * Runs on the scheduler thread, not the main thread. The cadences count completed ticks, not
     * wall time.
     */
    private static void checkAndSyncToServer() {
        Activity activity = SdkManager.getInstance().appActivity;
        // Returning before the increment means ticks without an activity don't count. The first
        // tick that has an activity sees ticker 0 and runs all three blocks.
        if (activity == null)
            return;

        // Every 10 ticks, about 10 s. All calls here share one timestamp, so they agree on "now"
        // for this tick.
        if (ticker % 10 == 0) {
            long currentTime = getCurrentTimeStamp();
            Runtimes.getInstance().syncToServer(activity, currentTime);
            ExperimentManager.getInstance().syncToServer(activity, currentTime);
            // every 10 seconds - process event type 3 metrics
            EventsTracker.getInstance().computeEventType3Metrics(currentTime, false);
            // every 10 seconds - update LB status
            Leaderboard.getInstance().checkAndUpdateLBStatus(currentTime, false);
            // every 10 seconds - puzzle master feature handling
            PuzzleMaster.getInstance().handlePuzzleMasterFeature(currentTime, false);
        }

        if (ticker % 60 == 0) {
            // every 60 seconds
            long currentTime = getCurrentTimeStamp();
            // every 60 seconds - Ad caching periodic updates
            AdCaching.getInstance().performPeriodicUpdates(currentTime);
        }

        // Every 300 ticks, about 5 minutes. Because 300 is a multiple of 10 and 60, this tick also
        // runs both blocks above, and those run first.
        if (ticker % 300 == 0) {
            // every 5 minutes
            // save mediation data
            Mediation.getInstance().getMediationBridgeInstance().saveData();
            // save historic data
            HistoricData.getInstance().saveData(activity);
        }
        // Incremented last, so the very first run sees 0 and all blocks fire on it.
        ticker++;
    }

    public static boolean isValidString(String str) {
        // The literal text "null" counts as absent, so a value that is really the word "null" is
        // rejected too.
        return (str != null && !str.isEmpty() && !str.equals("null"));
    }

    public static <T> boolean isValidList(List<T> list) {
        return (list != null && !list.isEmpty());
    }

    public static <K, V> boolean isValidMap(Map<K, V> map) {
        return (map != null && !map.isEmpty());
    }

    public static boolean isValidJSONObject(JSONObject jsonObject) {
        return (jsonObject != null && (jsonObject.length() > 0));
    }

    public static boolean isValidJSONArray(JSONArray jsonArray) {
        return (jsonArray != null && jsonArray.length() > 0);
    }

    public static long getCurrentTimeStamp() {
        // Whole seconds, truncated: 1700000000999 ms gives 1700000000.
        return System.currentTimeMillis()/1000;
    }

    public static long getCurrentTimeStampMs() {
        return System.currentTimeMillis();
    }

    public static String getApplicationPackageName(Activity activity) {
        return activity.getPackageName();
    }

    public static Calendar getCalendarOfDay(long timeStamp) {
        // date - create a Calendar instance and set the time (unix -> ms)
        Calendar cal = Calendar.getInstance();
        // Uses the device's default time zone and locale.
        cal.setTimeInMillis(timeStamp * 1000L);
        return cal;
    }

    /**
     * Start of the local hour, in the device's default time zone. A timestamp 30 min 15 s into a
     * local hour returns timeStamp - 1815. In zones with a half-hour offset this is not a UTC hour
     * boundary.
     */
    public static long getHourStartTimestamp(long timeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp * 1000L); // Convert seconds to milliseconds
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000; // Convert milliseconds to seconds
    }

    /**
     * Today's local midnight in the device's default zone, in seconds.
     */
    public static long getMidnightTimestamp() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis()/1000;
    }

    // get midnight timestamp (in seconds) for an input timeStamp
    public static long getMidnightTimestamp(long timeStamp) {
        // Local midnight of the day that contains timeStamp, so any two timestamps on the same
        // local day give the same result.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp * 1000L); // Convert seconds to milliseconds
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000; // Convert milliseconds to seconds
    }

    // get midnight timestamp of a D-N day
    public static long getDMinusNDaysMidnightTimestamp(int n) {
        Calendar cal = Calendar.getInstance();

        // Set to today's midnight, then subtract N days
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar rolls across month and year boundaries. Across a DST change the gap is not
        // exactly n * 86400. n = 0 equals getMidnightTimestamp(), and a negative n gives a future
        // day.
        cal.add(Calendar.DAY_OF_MONTH, -n);
        return cal.getTimeInMillis() / 1000; // Convert milliseconds to seconds
    }

    public static boolean isUserCalendarDayEligible(int days) {
        // Inclusive: a user on calendar day 3 is eligible for days = 3.
        return (User.getInstance().userData.calendarDay >= days);
    }

    /**
     * Zero and negative input both return "0". Digits are prepended, so the most significant digit
     * comes first. Example: 125 = 2*62 + 1 gives "21".
     */
    public static String fromBase10(int value) {
        StringBuilder sb = new StringBuilder();
        while (value > 0) {
            int remainder = value % BASE;
            sb.insert(0, BASE62_CHARS.charAt(remainder));
            value /= BASE;
        }
        return sb.length() > 0 ? sb.toString() : "0";
    }

    public static int getRandomIntInRange(int min, int max, boolean varianceFlag) {
        if (varianceFlag) {
            // max is inclusive here. ThreadLocalRandom throws IllegalArgumentException if min >
            // max, and also when max is Integer.MAX_VALUE, because max + 1 wraps negative.
            return ThreadLocalRandom.current().nextInt(min, max + 1);
        }
        // Without the flag, the result is always min, with no randomness.
        return min;
    }

    public static double getRandomDoubleInRange(double from, double to, int precision, boolean varianceFlag) {
        double value = from;
        if (varianceFlag) {
            // The raw draw is in [from, to), but rounding can lift it to exactly to. Example: from
            // 1.0, to 2.0, precision 2, draw 0.4567 gives 1.4567, then 1.46.
            value = from + (to - from) * ThreadLocalRandom.current().nextDouble();
            double factor = Math.pow(10, precision);
            value = Math.round(value * factor) / factor;
        }
        // With the flag off, from is returned unrounded, whatever the precision.
        return value;
    }

    // get android app version code
    public static int getBuildNumber(Activity activity) {
        // return cached build number if already fetched
        if (buildNumber != 0) return buildNumber;

        // fetch from package manager
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long version code carries versionCodeMajor in its upper 32 bits. The mask
                // keeps only the lower 32, and the int cast turns values above Integer.MAX_VALUE
                // negative.
                buildNumber = (int) (packageInfo.getLongVersionCode() & 0xFFFFFFFFL);
            } else {
                // Below API 28 only the int versionCode field exists.
                buildNumber = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the method falls through and returns the cached value, which is 0 if it
            // was never fetched.
            e.printStackTrace();
        }
        return buildNumber;
    }

    // check if current thread is main thread
    public static boolean isMainThread() {
        // myLooper() is null on threads without a Looper, so those report false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int getUTCOffsetInSeconds() {
        ZonedDateTime now = ZonedDateTime.now();
        // The offset at this instant, so it changes across DST. For example, +05:30 gives 19800.
        return now.getOffset().getTotalSeconds();
    }

    // helper function to convert json array to list
    public static <T> List<T> convertJSONArrayToList(JSONArray jsonArray, Class<T> clazz) throws JSONException {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object obj = jsonArray.get(i);  // Get the object at the index
            // org.json can store whole numbers as Integer or Long, so Double requests convert any
            // Number. For every other class the stored type must match exactly, or clazz.cast
            // throws ClassCastException. JSONObject.NULL entries fail the same way.
            if (clazz == Double.class && obj instanceof Number) {
                list.add(clazz.cast(((Number) obj).doubleValue()));
            } else {
                list.add(clazz.cast(obj));
            }
        }
        return list;
    }

    // helper function to convert json object to map
    public static <T, U> Map<T, U> convertJSONObjectToMap(JSONObject jsonObject, Function<String, T> keyMapper, Class<U> valueClass) throws JSONException {
        Map<T, U> map = new HashMap<>();
        // If keyMapper maps two JSON keys to the same key, the later one in iteration order wins.
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Unlike the list helper, there is no number conversion here, so the stored type must
            // match valueClass exactly.
            U value = valueClass.cast(jsonObject.get(key));  // Get the value and cast to the value class
            map.put(keyMapper.apply(key), value);  // Map the key using keyMapper and add to the map
        }
        return map;
    }

    // helper function to convert json object to hashMap
    public static <T, U> HashMap<T, U> convertJSONObjectToHashMap(JSONObject jsonObject, Function<String, T> keyMapper, Class<U> valueClass) throws JSONException {
        HashMap<T, U> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            U value = valueClass.cast(jsonObject.get(key));  // Get the value and cast to the value class
            map.put(keyMapper.apply(key), value);  // Map the key using keyMapper and add to the map
        }
        return map;
    }

    // helper function to convert json object to mapList
    public static <T, U> Map<T, List<U>> convertJSONObjectToMapList(JSONObject jsonObject, Function<String, T> keyMapper, Class<U> valueClass) throws JSONException {
        Map<T, List<U>> mapList = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A value that isn't an array throws JSONException, and the whole conversion aborts
            // with no partial map.
            List<U> list = convertJSONArrayToList(jsonObject.getJSONArray(key), valueClass);  // Use the helper method to convert array to list
            mapList.put(keyMapper.apply(key), list);  // Map the key using keyMapper and add to the mapList
        }
        return mapList;
    }

    // helper function to convert json object to hashMapList
    public static <T, U> HashMap<T, List<U>> convertJSONObjectToHashMapList(JSONObject jsonObject, Function<String, T> keyMapper, Class<U> valueClass) throws JSONException {
        HashMap<T, List<U>> mapList = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            List<U> list = convertJSONArrayToList(jsonObject.getJSONArray(key), valueClass);  // Use the helper method to convert array to list
            mapList.put(keyMapper.apply(key), list);  // Map the key using keyMapper and add to the mapList
        }
        return mapList;
    }

    public static <T, U> JSONObject convertHashMapListToJSONObject(HashMap<T, List<U>> mapList) {
        JSONObject jsonObject = new JSONObject();
        // A null map gives an empty object. String.valueOf turns a null key into the text "null".
        if (mapList != null) {
            for (Entry<T, List<U>> entry : mapList.entrySet()) {
                // Per-entry handling: an entry whose list is null or fails to serialize is
                // skipped, and the others are kept.
                try {
                    JSONArray array = new JSONArray();
                    for (U u : entry.getValue()) {
                        array.put(u);
                    }
                    jsonObject.put(String.valueOf(entry.getKey()), array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /*
     * Helper function to convert JSONObject to HashMap<T, Pair<U, V>>
     * @param jsonObject - JSON object to be converted
     * @param keyMapper - function to map key to T
     * @param firstValueMapper - function to map first value of Pair to U
     * @param secondValueMapper - function to map second value of Pair to V
     * @return HashMap<T, Pair<U, V>>
     * @throws JSONException
     * @usage Util.convertJSONObjectToHashMapWithPair(jsonObject, key -> key, value -> (String) value, value -> (Integer) value);
     */
    public static <K, V1, V2> HashMap<K, Pair<V1, V2>> convertJSONObjectToHashMapWithPair(JSONObject jsonObject, Function<String, K> keyMapper, Function<Object, V1> firstValueMapper, Function<Object, V2> secondValueMapper) throws JSONException {
        HashMap<K, Pair<V1, V2>> hashMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value must be an object holding both "f" and "s". get throws JSONException if
            // either is missing. A stored JSONObject.NULL reaches the mappers as that object, not
            // as Java null.
            JSONObject pairJson = jsonObject.getJSONObject(key);
            V1 first = firstValueMapper.apply(pairJson.get("f"));
            V2 second = secondValueMapper.apply(pairJson.get("s"));
            hashMap.put(keyMapper.apply(key), new Pair<>(first, second));
        }
        return hashMap;
    }

    /**
     * Helper function to convert HashMap<T, Pair<U, V>> to JSONObject
     * @param hashMap - HashMap to be converted
     * @return JSONObject
     */
    public static <K, V1, V2> JSONObject convertHashMapWithPairToJSONObject(HashMap<K, Pair<V1, V2>> hashMap) {
        JSONObject jsonObject = new JSONObject();
        if (hashMap != null) {
            for (Entry<K, Pair<V1, V2>> entry : hashMap.entrySet()) {
                try {
                    Pair<V1, V2> pair = entry.getValue();
                    // Null pairs and null keys are dropped, not written.
                    if (pair == null) continue;

                    JSONObject pairJson = new JSONObject();
                    // JSONObject.put with a null value removes the key. Writing JSONObject.NULL
                    // keeps both "f" and "s" present, so the reader's get calls don't throw.
                    pairJson.put("f", pair.first != null ? pair.first : JSONObject.NULL);
                    pairJson.put("s", pair.second != null ? pair.second : JSONObject.NULL);
                    if (entry.getKey() != null) {
                        jsonObject.put(entry.getKey().toString(), pairJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /*
    * Helper function to convert JSONObject to HashMap<T, List<Pair<U, V>>>
    * @param jsonObject - JSON object to be converted
    * @param keyMapper - function to map key to T
    * @param firstValueMapper - function to map first value of Pair to U
    * @param secondValueMapper - function to map second value of Pair to V
    * @return HashMap<T, List<Pair<U, V>>>
    * @throws JSONException
    * @usage Util.convertJSONObjectToHashMapWithListPair(jsonObject, key -> key, value -> (String) value, value -> (Integer) value);
    */
    public static <K, V1, V2> HashMap<K, List<Pair<V1, V2>>> convertJSONObjectToHashMapWithListPair(JSONObject jsonObject, Function<String, K> keyMapper, Function<Object, V1> firstValueMapper, Function<Object, V2> secondValueMapper) throws JSONException {
        HashMap<K, List<Pair<V1, V2>>> hashMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray array = jsonObject.getJSONArray(key);
            List<Pair<V1, V2>> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject pairJson = array.getJSONObject(i);
                V1 first = firstValueMapper.apply(pairJson.get("f"));
                V2 second = secondValueMapper.apply(pairJson.get("s"));
                list.add(new Pair<>(first, second));
            }
            hashMap.put(keyMapper.apply(key), list);
        }
        return hashMap;
    }

    /*
    * Helper function to convert HashMap<T, List<Pair<U, V>>> to JSONObject
    * @param hashMap - HashMap to be converted
    * @return JSONObject
    */
    public static <K, V1, V2> JSONObject convertHashMapWithListPairToJSONObject(HashMap<K, List<Pair<V1, V2>>> hashMap) {
        JSONObject jsonObject = new JSONObject();
        if (hashMap != null) {
            for (Entry<K, List<Pair<V1, V2>>> entry : hashMap.entrySet()) {
                try {
                    JSONArray array = new JSONArray();
                    // A null list, or a null pair inside it, throws here, and the whole entry is
                    // skipped.
                    for (Pair<V1, V2> pair : entry.getValue()) {
                        JSONObject pairJson = new JSONObject();
                        pairJson.put("f", pair.first != null ? pair.first : JSONObject.NULL);
                        pairJson.put("s", pair.second != null ? pair.second : JSONObject.NULL);
                        array.put(pairJson);
                    }
                    if (entry.getKey() != null) {
                        jsonObject.put(entry.getKey().toString(), array);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /*
     * Helper function to parse string to List of Integers
     * @param input - string to be parsed
     * @param delimiter - delimiter to separate the string
     * @return List of Integers
     * @usage Util.parseStringToIntList("1,2,3", ",");
     */
    public static List<Integer> parseStringToIntList(String input, String delimiter) {
        if (input == null || input.isEmpty()) return new ArrayList<>();
        // split takes a regex, so delimiters like "|" or "." need escaping. Trailing empty parts
        // are dropped. An empty middle part or surrounding spaces, as in "1,,2" or "1, 2", throws
        // NumberFormatException to the caller. Example: "1,2,3" with "," gives [1, 2, 3].
        return Arrays.stream(input.split(delimiter)).map(s -> Integer.parseInt(s)).collect(Collectors.toList());
    }

    /*
     * Helper function to parse List of Integers to String
     * @param input - List of Integers to be parsed
     * @param delimiter - delimiter to separate the string
     * @return String
     * @usage Util.parseIntListToString(Arrays.asList(1, 2, 3), ",");
     */
    public static String parseIntListToString(List<Integer> input, String delimiter) {
        if (input == null || input.isEmpty()) return "";
        return input.stream().map(i -> i.toString()).collect(Collectors.joining(delimiter));
    }

    /*
     * Helper function to parse string to List of Doubles
     * @param input - string to be parsed
     * @param delimiter - delimiter to separate the string
     * @return List of Doubles
     * @usage Util.parseStringToDoubleList("1.0,2.0,3.0", ",");
     */
    public static List<Double> parseStringToDoubleList(String input, String delimiter) {
        if (input == null || input.isEmpty()) return new ArrayList<>();
        // Same split and failure rules as the int version. Unparseable text throws
        // NumberFormatException.
        return Arrays.stream(input.split(delimiter)).map(s -> Double.parseDouble(s)).collect(Collectors.toList());
    }

    /*
     * Helper function to parse List of Doubles to String
     * @param input - List of Doubles to be parsed
     * @param delimiter - delimiter to separate the string
     * @return String
     * @usage Util.parseDoubleListToString(Arrays.asList(1.0, 2.0, 3.0), ",");
     */
    public static String parseDoubleListToString(List<Double> input, String delimiter) {
        if (input == null || input.isEmpty()) return "";
        // Double.toString always keeps a fraction, so 1.0 becomes "1.0", not "1".
        return input.stream().map(i -> Double.toString(i)).collect(Collectors.joining(delimiter));
    }

    /*
     * Helper function to parse string to List of Strings
     * @param input - string to be parsed
     * @param delimiter - delimiter to separate the string
     * @return List of Strings
     * @usage Util.parseStringToStringList("a,b,c", ",");
     */
    public static List<String> parseStringToStringList(String input, String delimiter) {
        if (input == null || input.isEmpty()) return new ArrayList<>();
        // Arrays.asList is fixed-size, so add and remove throw UnsupportedOperationException. Only
        // the empty-input branch returns a growable list.
        return Arrays.asList(input.split(delimiter));
    }

    /*
     * Helper function to parse List of Strings to String
     * @param input - List of Strings to be parsed
     * @param delimiter - delimiter to separate the string
     * @return String
     * @usage Util.parseStringListToString(Arrays.asList("a", "b", "c"), ",");
     */
    public static String parseStringListToString(List<String> input, String delimiter) {
        if (input == null || input.isEmpty()) return "";
        return input.stream().map(i -> i.toString()).collect(Collectors.joining(delimiter));
    }

    /*
     * Helper function to parse double nested string to List of List of Integers
     * @param input - string to be parsed - example: "1,2,3;4,5,6"
     * @param delimiter1 - first delimiter to separate the string - example: ";"
     * @param delimiter2 - second delimiter to separate the string
     * @return List of List of Integers
     * @usage Util.parseStringToNestedIntList("1,2;3,4", ";", ",");
     */
    public static List<List<Integer>> parseStringToNestedIntList(String input, String delimiter1, String delimiter2) {
        // There is no null or empty guard. Null throws NullPointerException, and "" yields a part
        // "" that fails parseInt. Example: "1,2;3,4" with ";" and "," gives [[1, 2], [3, 4]].
        return Arrays.stream(input.split(delimiter1)).map(s -> Arrays.stream(s.split(delimiter2))
                .map(t -> Integer.parseInt(t))
                .collect(Collectors.toList())).collect(Collectors.toList());
    }

    /*
     * Helper function to parse double nested string to List of List of Doubles
     * @param input - string to be parsed
     * @param delimiter1 - first delimiter to separate the string
     * @param delimiter2 - second delimiter to separate the string
     * @return List of List of Doubles
     * @usage Util.parseStringToNestedDoubleList("1.0,2.0;3.0,4.0", ";", ",");
     */
    public static List<List<Double>> parseStringToNestedDoubleList(String input, String delimiter1, String delimiter2) {
        // There is no null or empty guard. "" fails in parseDouble.
        return Arrays.stream(input.split(delimiter1)).map(s -> Arrays.stream(s.split(delimiter2))
                .map(t -> Double.parseDouble(t))
                .collect(Collectors.toList())).collect(Collectors.toList());
    }

    /*
     * Helper function to parse double nested string to List of List of Strings
     * @param input - string to be parsed
     * @param delimiter1 - first delimiter to separate the string
     * @param delimiter2 - second delimiter to separate the string
     * @return List of List of Strings
     * @usage Util.parseStringToNestedStringList("a,b;c,d", ";", ",");
     */
    public static List<List<String>> parseStringToNestedStringList(String input, String delimiter1, String delimiter2) {
        // There is no null or empty guard. "" gives [[""]], not an empty list.
        return Arrays.stream(input.split(delimiter1)).map(s -> Arrays.stream(s.split(delimiter2))
                .map(t -> t.toString())
                .collect(Collectors.toList())).collect(Collectors.toList());
    }

    // hashmap with same value as list - key=variant,value=[v1,v2,v3]->"variant=v1,v2,v3"
    /**
     * Helper function to parse string to HashMap with List as value
     * @param input - string to be parsed
     * @param delimiter1 - first delimiter to separate the string
     * @param delimiter2 - second delimiter to separate the string
     * @param delimiter3 - third delimiter to separate the string
     * @return HashMap with List as value
     * @usage Util.parseStringToHashMapWithList("key1=value1,value2;key2=value3,value4", ";", "=", ",", k -> k, v -> v);
     */
    public static <K, V> HashMap<K, List<V>> parseStringToHashMapWithList(String input, String delimiter1, String delimiter2, String delimiter3, Function<String, K> keyMapper, Function<String, V> valueMapper) {
        HashMap<K, List<V>> hashMap = new HashMap<>();
        if (input == null || input.isEmpty()) return hashMap;
        try {
            // The limit of 2 keeps any further delimiter2 inside the value text. Parts without
            // delimiter2 are skipped. Empty values are filtered out, and duplicate keys keep the
            // last list. Keys are not trimmed. If a mapper throws, entries already added remain in
            // the returned map. Example: "a=1,2;b=3" gives {a=[1, 2], b=[3]}.
            Arrays.stream(input.split(delimiter1))
                    .map(k -> k.split(delimiter2, 2))
                    .filter(entry -> entry.length == 2)
                    .forEach(entry -> {
                        K key = keyMapper.apply(entry[0]);
                        List<V> values = Arrays.stream(entry[1].split(delimiter3))
                                .filter(value -> !value.isEmpty())
                                .map(value -> valueMapper.apply(value))
                                .collect(Collectors.toList());
                        hashMap.put(key, values);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Helper function to parse string to HashMap<K, V>
     * @param input - string to be parsed
     * @param delimiter1 - first delimiter to separate the string
     * @param delimiter2 - second delimiter to separate the string
     * @return HashMap<K, V>
     * @usage Util.parseStringToHashMap("key1=value1;key2=value2", ";", "=", k -> k, v -> v);
     */
    public static <K, V> HashMap<K, V> parseStringToHashMap(String input, String delimiter1, String delimiter2, Function<String, K> keyMapper, Function<String, V> valueMapper) {
        HashMap<K, V> hashMap = new HashMap<>();
        if (input == null || input.trim().isEmpty()) return hashMap;
        try {
            // There is no split limit, so "a=b=c" gives three parts and is dropped by the length
            // filter. Keys and values are trimmed. A mapper failure leaves the entries added so
            // far.
            Arrays.stream(input.split(delimiter1))
                    .map(entry -> entry.split(delimiter2))
                    .filter(parts -> parts.length == 2)
                    .forEach(parts -> {
                        K key = keyMapper.apply(parts[0].trim());
                        V value = valueMapper.apply(parts[1].trim());
                        hashMap.put(key, value);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Helper function to parse HashMap<K, V> to string
     * @param hashMap - HashMap to be parsed
     * @param delimiter1 - first delimiter to separate the string
     * @param delimiter2 - second delimiter to separate the string
     * @return string
     * @usage Util.parseHashMapToString(hashMap, ";", "=", k -> k, v -> v);
     * Example: {key1=value1, key2=value2} -> "key1=value1;key2=value2"
     */
    public static <K, V> String parseHashMapToString(HashMap<K, V> hashMap, String delimiter1, String delimiter2, Function<K, String> keyMapper, Function<V, String> valueMapper) {
        if (hashMap == null || hashMap.isEmpty()) return "";
        try {
            // HashMap iteration order is unspecified, so entry order in the output can vary. Keys
            // and values are joined as is. One containing delimiter1 or delimiter2 splits
            // differently when read back by parseStringToHashMap.
            return hashMap.entrySet().stream()
                    .map(entry -> keyMapper.apply(entry.getKey()) + delimiter2 + valueMapper.apply(entry.getValue()))
                    .collect(Collectors.joining(delimiter1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /*
     * Helper function to parse string to HashMap<K, List<Pair<V1, V2>>>
     * @param input - string to be parsed
     * @param delimiter1 - first delimiter to separate the string
     * @param delimiter2 - second delimiter to separate the string
     * @param delimiter3 - third delimiter to separate the string
     * @param delimiter4 - fourth delimiter to separate the string
     * @return HashMap<K, List<Pair<V1, V2>>>
     * @usage Util.parseStringToHashMapWithPairList("key1=value1:value2,value3:value4;key2=value5:value6", ";", "=", ",", ":", k -> k, v -> v, v -> v);
     * Example: "key1=value1:value2,value3:value4;key2=value5:value6,value7:value8" -> {key1=[Pair(value1, value2), Pair(value3, value4)], key2=[Pair(value5, value6), Pair(value7, value8)]}
     */
    public static <K, V1, V2> HashMap<K, List<Pair<V1, V2>>> parseStringToHashMapWithPairList(
            String input, String entryDelimiter, String keyValueDelimiter,
            String listDelimiter, String pairDelimiter,
            Function<String, K> keyMapper, Function<String, V1> value1Mapper,
            Function<String, V2> value2Mapper) {
        HashMap<K, List<Pair<V1, V2>>> result = new HashMap<>();
        if (input == null || input.isEmpty()) return result;

        try {
            // Parts without keyValueDelimiter are skipped, and duplicate keys keep the last list.
            // If a mapper throws, entries already added stay in the result.
            Arrays.stream(input.split(entryDelimiter))
                    .map(entry -> entry.split(keyValueDelimiter, 2))
                    .filter(parts -> parts.length == 2)
                    .forEach(parts -> {
                        K key = keyMapper.apply(parts[0]);
                        String listContent = parts[1];
                        List<Pair<V1, V2>> pairs = Arrays.stream(listContent.split(listDelimiter))
                                .map(pairStr -> {
                                    // Pair text without pairDelimiter maps to null and is filtered
                                    // out. An empty list part gives an empty list, but the key is
                                    // still stored.
                                    String[] pairParts = pairStr.split(pairDelimiter, 2);
                                    if (pairParts.length == 2) {
                                        V1 first = value1Mapper.apply(pairParts[0]);
                                        V2 second = value2Mapper.apply(pairParts[1]);
                                        return new Pair<>(first, second);
                                    }
                                    return null;
                                })
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                        result.put(key, pairs);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
     * Helper function to parse string to List<Pair<K, List<V>>>
     * @param input - string to be parsed
     * @param entryDelimiter - first delimiter to separate the string
     * @param keyValueDelimiter - second delimiter to separate the string
     * @param valueDelimiter - third delimiter to separate the string
     * @param keyMapper - function to map string to K
     * @param valueMapper - function to map string to V
     * @return List<Pair<K, List<V>>>
     * @usage Util.parseStringToListPairList("key1=value1,value2;key2=value3,value4", ";", "=", ",", k -> k, v -> v);
     * Example: "key1=value1,value2;key2=value3,value4" -> List<Pair(key1, [value1, value2])> & List<Pair(key2, [value3, value4])>
     */
    public static <K, V> List<Pair<K, List<V>>> parseStringToListPairList(
            String input, String entryDelimiter, String keyValueDelimiter,
            String valueDelimiter, Function<String, K> keyMapper,
            Function<String, V> valueMapper) {
        List<Pair<K, List<V>>> result = new ArrayList<>();
        if (input == null || input.trim().isEmpty()) return result;
        try {
            String[] entries = input.split(entryDelimiter);
            for (String entry : entries) {
                // The limit of 2 keeps extra keyValueDelimiters in the value part.
                String[] keyValueParts = entry.split(keyValueDelimiter, 2);
                if (keyValueParts.length == 2) {
                    K key = keyMapper.apply(keyValueParts[0].trim());
                    // Values are trimmed but not filtered, so "a=1,,2" passes an empty string to
                    // valueMapper.
                    String[] values = keyValueParts[1].split(valueDelimiter);
                    List<V> mappedValues = Arrays.stream(values)
                            .map(v -> valueMapper.apply(v.trim()))
                            .collect(Collectors.toList());
                    // A list keeps input order and duplicate keys, unlike the map parsers.
                    result.add(new Pair<>(key, mappedValues));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * Helper function to parse string to List<Pair<K, V>>
     * @param input - string to be parsed
     * @param entryDelimiter - first delimiter to separate the string
     * @param keyValueDelimiter - second delimiter to separate the string
     * @param keyMapper - function to map string to K
     * @param valueMapper - function to map string to V
     * @return List<Pair<K, V>>
     * @usage Util.parseStringToPairList("key1=value1;key2=value2", ";", "=", k -> k, v -> v);
     * Example: "key1=value1;key2=value2" -> List<Pair(key1, value1)> & List<Pair(key2, value2)>
     */
    public static <K, V> List<Pair<K, V>> parseStringToPairList(
            String input, String entryDelimiter, String keyValueDelimiter,
            Function<String, K> keyMapper, Function<String, V> valueMapper) {
        List<Pair<K, V>> result = new ArrayList<>();
        if (input == null || input.trim().isEmpty()) return result;
        try {
            String[] entries = input.split(entryDelimiter);
            for (String entry : entries) {
                String[] keyValueParts = entry.split(keyValueDelimiter, 2);
                if (keyValueParts.length == 2) {
                    K key = keyMapper.apply(keyValueParts[0].trim());
                    V value = valueMapper.apply(keyValueParts[1].trim());
                    result.add(new Pair<>(key, value));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * Helper function to parse string to List<List<Pair<K, V>>>
     * @param input - string to be parsed
     * @param outerDelimiter - first delimiter to separate the string
     * @param innerDelimiter - second delimiter to separate the string
     * @param keyValueDelimiter - third delimiter to separate the string
     * @param keyMapper - function to map string to K
     * @param valueMapper - function to map string to V
     * @return List<List<Pair<K, V>>>
     * @usage Util.parseStringToListListPair("key1=value1,key2=value2;key3=value3,key4=value4", ";", ",", "=", k -> k, v -> v);
     * Example: "key1=value1,key2=value2;key3=value3,key4=value4" -> [[Pair(key1, value1), Pair(key2, value2)], [Pair(key3, value3), Pair(key4, value4)]]
     */
    public static <K, V> List<List<Pair<K, V>>> parseStringToListListPair(
            String input, String outerDelimiter, String innerDelimiter,
            String keyValueDelimiter, Function<String, K> keyMapper,
            Function<String, V> valueMapper) {
        // Whole-input whitespace gives an empty result. If a mapper throws, the inner list being
        // built is lost, and earlier lists are returned.
        List<List<Pair<K, V>>> result = new ArrayList<>();
        if (input == null || input.trim().isEmpty()) return result;

        try {
            String[] outerEntries = input.split(outerDelimiter);
            for (String innerStr : outerEntries) {
                List<Pair<K, V>> innerList = new ArrayList<>();
                String[] innerEntries = innerStr.split(innerDelimiter);
                for (String entry : innerEntries) {
                    String[] keyValueParts = entry.split(keyValueDelimiter, 2);
                    if (keyValueParts.length == 2) {
                        K key = keyMapper.apply(keyValueParts[0].trim());
                        V value = valueMapper.apply(keyValueParts[1].trim());
                        innerList.add(new Pair<>(key, value));
                    }
                }
                // Added even when empty, so each outer segment keeps its position in the result.
                result.add(innerList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
