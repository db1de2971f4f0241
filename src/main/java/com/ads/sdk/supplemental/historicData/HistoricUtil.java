/*
 * Converts historic ad records between org.json structures and in-memory collections, as two
 * parse/convert pairs: a keyed map of impression lists, and a flat list of request records. Every
 * method catches any exception, logs it, and returns whatever it had built up to that point, so a
 * failure yields a partial result rather than an error. The map methods take a key converter, so
 * callers pick the map key type, for example Long::parseLong when parsing and String::valueOf when
 * converting back.
 */
package com.ads.sdk.supplemental.historicData;

import android.util.Log;

import com.ads.sdk.supplemental.historicData.model.HistoricAdImpressionInfo;
import com.ads.sdk.supplemental.historicData.model.HistoricAdRequestInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricUtil {

    /**
     * Each top-level key must hold an array of objects, and each object becomes one record; absent
     * fields fall back to an empty string or 0.0.
     */
    public static <K> HashMap<K, List<HistoricAdImpressionInfo>> parseToHashMapOfHistoricAdImpressionInfo(JSONObject jsonObject, Function<String, K> keyConverter) {
        HashMap<K, List<HistoricAdImpressionInfo>> finalMap = new HashMap<>();
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getJSONArray throws if this value is not an array, and the catch then ends the
                // whole loop: keys already put stay in the map and all remaining keys are dropped.
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                List<HistoricAdImpressionInfo> list = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectElement = jsonArray.getJSONObject(i);
                    HistoricAdImpressionInfo adInfo = new HistoricAdImpressionInfo();
                    adInfo.aT = jsonObjectElement.optString("aT", "");
                    adInfo.aP = jsonObjectElement.optString("aP", "");
                    adInfo.cpm = jsonObjectElement.optDouble("cpm", 0.0);
                    adInfo.mult = jsonObjectElement.optDouble("mult", 0.0);
                    list.add(adInfo);
                }

                // The converter runs only after the list is built, so if it throws (such as
                // Long.parseLong on "abc"), that list is lost. If two string keys convert to the
                // same map key, the later put replaces the earlier list.
                K convertedKey = keyConverter.apply(key);  // Convert String key to map key type
                finalMap.put(convertedKey, list);
            }
        } catch (Exception e) {
            Log.e("MireVikSDK", "Supplemental: HistoricData: HistoricUtil: exception in parseToHashMapOfHistoricAdImpressionInfo: " + e.getMessage());
        }
        return finalMap;
    }

    /**
     * Inverse of the parser above, writing aT, aP, cpm and mult for each record. Distinct keys
     * that convert to the same string overwrite one another in the output object.
     */
    public static <K> JSONObject convertHashMapOfHistoricAdImpressionInfoToJSONObject(HashMap<K, List<HistoricAdImpressionInfo>> hashMap, Function<K, String> keyConverter) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<K, List<HistoricAdImpressionInfo>> entry : hashMap.entrySet()) {
                String key = keyConverter.apply(entry.getKey());  // Convert key to String
                JSONArray jsonArray = new JSONArray();

                for (HistoricAdImpressionInfo adInfo : entry.getValue()) {
                    JSONObject adObject = new JSONObject();
                    adObject.put("aT", adInfo.aT);
                    adObject.put("aP", adInfo.aP);
                    // org.json's put rejects NaN or infinite doubles with an exception, which
                    // stops the loop and returns the object built so far.
                    adObject.put("cpm", adInfo.cpm);
                    adObject.put("mult", adInfo.mult);
                    jsonArray.put(adObject);
                }

                jsonObject.put(key, jsonArray);
            }
        } catch (Exception e) {
            Log.e("MireVikSDK", "Supplemental: HistoricData: HistoricUtil: exception in convertHashMapOfHistoricAdImpressionInfoToJSONObject: " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Each array element must be an object, or getJSONObject throws and stops parsing with the
     * earlier records kept. A missing "lb" becomes 0, and "floor" or "s" may be absent, which
     * leaves that list empty.
     */
    public static List<HistoricAdRequestInfo> parseToListOfHistoricAdRequestInfo(JSONArray jsonArray) {
        List<HistoricAdRequestInfo> finalList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObjectElement = jsonArray.getJSONObject(i);
                HistoricAdRequestInfo adRequestInfo = new HistoricAdRequestInfo();
                adRequestInfo.aT = jsonObjectElement.optString("aT", "");
                adRequestInfo.loadBucket = jsonObjectElement.optInt("lb", 0);

                JSONArray floorArray = jsonObjectElement.optJSONArray("floor");
                if (floorArray != null) {
                    for (int j = 0; j < floorArray.length(); j++) {
                        // Non-numeric entries become 0.0 rather than being skipped, so the list
                        // keeps the JSON array's length; the same holds for false in the success
                        // list below.
                        adRequestInfo.floor.add(floorArray.optDouble(j, 0.0));
                    }
                }

                JSONArray successArray = jsonObjectElement.optJSONArray("s");
                if (successArray != null) {
                    for (int j = 0; j < successArray.length(); j++) {
                        adRequestInfo.success.add(successArray.optBoolean(j, false));
                    }
                }

                finalList.add(adRequestInfo);
            }
        } catch (Exception e) {
            Log.e("MireVikSDK", "Supplemental: HistoricData: HistoricUtil: exception in parseToListOfHistoricAdRequestInfo: " + e.getMessage());
        }
        return finalList;
    }

    /**
     * Writes the same keys that parseToListOfHistoricAdRequestInfo reads, so converting and then
     * parsing reproduces aT, loadBucket, floor and success.
     */
    public static JSONArray convertListOfHistoricAdRequestInfoToJSONArray(List<HistoricAdRequestInfo> adRequestList) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (HistoricAdRequestInfo adRequestInfo : adRequestList) {
                JSONObject adObject = new JSONObject();
                adObject.put("aT", adRequestInfo.aT);
                adObject.put("lb", adRequestInfo.loadBucket);

                JSONArray floorArray = new JSONArray();
                for (Double floorValue : adRequestInfo.floor) {
                    // Null elements are written as 0.0 (and as false below) so each JSON array
                    // keeps the length of its list; for example, floor [1.5, null] becomes [1.5,
                    // 0.0].
                    floorArray.put(floorValue != null ? floorValue : 0.0);
                }
                adObject.put("floor", floorArray);

                JSONArray successArray = new JSONArray();
                for (Boolean successValue : adRequestInfo.success) {
                    successArray.put(successValue != null ? successValue : false);
                }
                adObject.put("s", successArray);

                jsonArray.put(adObject);
            }
        } catch (Exception e) {
            Log.e("MireVikSDK", "Supplemental: HistoricData: HistoricUtil: exception in convertListOfHistoricAdRequestInfoToJSONObject: " + e.getMessage());
        }
        return jsonArray;
    }
}
