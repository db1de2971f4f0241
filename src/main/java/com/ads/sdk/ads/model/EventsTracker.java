/*
 * Accumulates per-placement impression counts and revenue and turns them into revenue events sent
 * through the SDK manager's game callbacks. Each of three maps keys banner, interstitial and
 * rewarded_video to two (count, revenue) pairs, one per event index. updateDataForAdPlacement adds
 * an impression to all three maps and then checks the count thresholds of event types 1 and 2,
 * while event type 3 fires on elapsed time through computeEventType3Metrics. Event names,
 * thresholds and intervals come from EventsTrackerRuntime. loadData reloads those settings,
 * restores the maps from the JSON that saveData produces, then forces an event type 3 check.
 */
package com.ads.sdk.ads.model;

import android.util.Log;
import android.util.Pair;

import com.ads.sdk.SdkManager;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide singleton; the counters survive a restart only through the saveData and loadData
 * round trip.
 */
public class EventsTracker {
    // SINGLETON
    private static volatile EventsTracker eventsTracker;

    // ADS ARO
    private HashMap<String, List<Pair<Integer, Double>>> adPlacementDataForEventType1 = new HashMap<String, List<Pair<Integer, Double>>>() {{
        // Index 0 and 1 of each list line up with entry 0 and 1 of runtimeDataEvent1, and a pair
        // goes back to (0, 0.0) when its entry's threshold is met.
        put("banner", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
        put("interstitial", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
        put("rewarded_video", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
    }};

    /**
     * The banner entry is never checked on its own; its pair at the same index is added to, and
     * cleared with, an interstitial or rewarded video event.
     */
    private HashMap<String, List<Pair<Integer, Double>>> adPlacementDataForEventType2 = new HashMap<String, List<Pair<Integer, Double>>>() {{
        put("banner", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
        put("interstitial", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
        put("rewarded_video", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
    }};

    // Last sent time for each event type 3 entry
    private final List<Long> lastEvent3SentAt =  new ArrayList<>(Arrays.asList(0L, 0L));
    /**
     * These counters are summed across placements on a timer; lastEvent3SentAt holds one last-send
     * time per event index, starts at 0 and is not written by saveData.
     */
    private HashMap<String, List<Pair<Integer, Double>>> adPlacementDataForEventType3 = new HashMap<String, List<Pair<Integer, Double>>>() {{
        put("banner", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
        put("interstitial", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
        put("rewarded_video", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
    }};

    // ADS RUNTIMES
    private final EventsTrackerRuntime eventsTrackerRuntime;

    /**
     * Private so getInstance is the only way in; the runtime keeps its built-in defaults until
     * loadData calls init.
     */
    private EventsTracker() {
        eventsTrackerRuntime = new EventsTrackerRuntime();
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the lock makes sure only one gets created.
     */
    public static EventsTracker getInstance() {
        if (eventsTracker == null) {
            synchronized (EventsTracker.class) {
                if (eventsTracker == null) {
                    eventsTracker = new EventsTracker();
                }
            }
        }
        return eventsTracker;
    }

    /**
     * Serializes the three counter maps under keys et1, et2 and et3, the same keys loadData reads
     * back, and returns an empty string if anything throws.
     */
    public String saveData() {
        try {
            JSONObject eventsDataJo = new JSONObject();
            eventsDataJo.put("et1", Util.convertHashMapWithListPairToJSONObject(adPlacementDataForEventType1));
            eventsDataJo.put("et2", Util.convertHashMapWithListPairToJSONObject(adPlacementDataForEventType2));
            eventsDataJo.put("et3", Util.convertHashMapWithListPairToJSONObject(adPlacementDataForEventType3));
            Logger.d("MireVikSDK", "EventTracker: saveData: " + eventsDataJo);

            return eventsDataJo.toString();
        } catch (Exception e) {
            Log.e("MireVikSDK", "EventTracker: saveData: exception: " + e.getMessage());
        }
        return "";
    }

    /**
     * Reloads runtime settings first, then replaces each counter map whose key is present; a
     * missing key keeps the current map, and a parse error part-way keeps the maps already
     * replaced. For a non-empty string a forced event type 3 check follows even when parsing
     * failed, sending and clearing every enabled index.
     */
    public void loadData(String eventsDataJS) {
        // Load runtime data
        eventsTrackerRuntime.init();

        // Load persisted data
        if (eventsDataJS != null && !eventsDataJS.isEmpty()) {
            try {
                JSONObject eventsDataJo = new JSONObject(eventsDataJS);

                if (eventsDataJo.has("et1")) {
                    adPlacementDataForEventType1 = Util.convertJSONObjectToHashMapWithListPair(eventsDataJo.getJSONObject("et1"), value -> value.toString(), value -> Integer.parseInt(value.toString()), value -> Double.parseDouble(value.toString()));
                }

                if (eventsDataJo.has("et2")) {
                    adPlacementDataForEventType2 = Util.convertJSONObjectToHashMapWithListPair(eventsDataJo.getJSONObject("et2"), value -> value.toString(), value -> Integer.parseInt(value.toString()), value -> Double.parseDouble(value.toString()));
                }

                if (eventsDataJo.has("et3")) {
                    adPlacementDataForEventType3 = Util.convertJSONObjectToHashMapWithListPair(eventsDataJo.getJSONObject("et3"), value -> value.toString(), value -> Integer.parseInt(value.toString()), value -> Double.parseDouble(value.toString()));
                }

                Logger.d("MireVikSDK", "EventTracker: loadData: adPlacementDataForEventType1: " + adPlacementDataForEventType1);
                Logger.d("MireVikSDK", "EventTracker: loadData: adPlacementDataForEventType2: " + adPlacementDataForEventType2);
                Logger.d("MireVikSDK", "EventTracker: loadData: adPlacementDataForEventType3: " + adPlacementDataForEventType3);
            } catch (Exception e) {
                Log.e("MireVikSDK", "EventTracker: loadData: exception: " + e.getMessage());
            }

            // Verify event type 3 profits
            computeEventType3Metrics(Util.getCurrentTimeStamp(), true);
        }
    }

    /**
     * Entry point for each paid impression: it adds the impression to all three maps, but only
     * event types 1 and 2 are checked here, while event type 3 waits for a timed or forced
     * computeEventType3Metrics call. Example with defaults: a banner worth 0.02 raises each banner
     * count by one, and event type 1 fires on the tenth banner.
     */
    public synchronized void updateDataForAdPlacement(String adPlacement, double adRevenue) {
        Logger.d("MireVikSDK", "EventTracker: updateDataForAdPlacement: " + adPlacement + " " + adRevenue);
        updateDataInEachEventType(adPlacementDataForEventType1, adPlacement, adRevenue);
        updateDataInEachEventType(adPlacementDataForEventType2, adPlacement, adRevenue);
        updateDataInEachEventType(adPlacementDataForEventType3, adPlacement, adRevenue);

        computeEventType1Metrics(adPlacement);
        computeEventType2Metrics(adPlacement);
    }

    /**
     * Rebuilds the placement's list instead of editing pairs, because the Pair fields are final.
     * An unknown placement gets a fresh two-zero entry, a list shorter than two is replaced by two
     * zeros (its data is discarded), and null pairs are dropped from the new list. Example: [(2,
     * 0.5), (0, 0.0)] plus 0.1 becomes [(3, 0.6), (1, 0.1)].
     */
    private synchronized void updateDataInEachEventType(HashMap<String, List<Pair<Integer, Double>>> adPlacementData, String adPlacement, double adRevenue) {
        try {
            if (!adPlacementData.containsKey(adPlacement) || adPlacementData.get(adPlacement) == null) {
                adPlacementData.put(adPlacement, new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
            }

            List<Pair<Integer, Double>> pairs = adPlacementData.get(adPlacement);
            if (pairs != null) {
                if (pairs.size() < 2) {
                    pairs = Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0));
                }

                // Build a new list with incremented count and added revenue
                List<Pair<Integer, Double>> newPairs = new ArrayList<>();
                for (Pair<Integer, Double> pair : pairs) {
                    if (pair == null)
                        continue;

                    int newCount = pair.first + 1;
                    double newRevenue = pair.second + adRevenue;
                    newPairs.add(new Pair<>(newCount, newRevenue));
                }

                adPlacementData.put(adPlacement, newPairs);
            }
        } catch (Exception e) {
            Log.e("MireVikSDK", "EventTracker: updateDataInEachEventType: exception: " + e.getMessage());
        }
    }

    /**
     * Compares each of the placement's two pairs with the threshold in column r of the matching
     * runtimeDataEvent1 entry; a met threshold sends that entry's event with the accumulated
     * revenue and zeroes the pair. Example with defaults: interstitial uses column 1 and entry 0
     * holds 1 there, so every interstitial resets its index 0 pair and sends event1_rev1 when
     * revenue is positive. Entry 1 holds -1, never fires, and its pair keeps accumulating.
     */
    public synchronized void computeEventType1Metrics(String adPlacement) {
        try {
            // When the count for this ad placement reaches the threshold at index r,
            // send the event with the recorded revenue and reset count and revenue.
            int r = 0;
            // Column picked from each threshold list: banner 0, interstitial 1, rewarded_video 2;
            // any other placement is ignored.
            switch (adPlacement) {
                case "banner" -> r = 0;
                case "interstitial" -> r = 1;
                case "rewarded_video" -> r = 2;
                default -> {
                    return;
                }
            }

            List<Pair<Integer, Double>> pairs = adPlacementDataForEventType1.get(adPlacement);
            List<Pair<Integer, Double>> resetPairs = new ArrayList<>();
            if (pairs != null) {
                int index = 0;
                for (Pair<Integer, Double> pair: pairs) {
                    // Only two event indexes are handled; a third pair makes the method return
                    // before the map is written.
                    if (index >= 2)
                        return;

                    // If runtimeDataEvent1 has fewer than two entries, get throws, and the catch
                    // below logs it without changing the map.
                    Pair<String, List<Integer>> numEventsPair = eventsTrackerRuntime.runtimeDataEvent1.get(index);
                    // A null pair, a null entry or a threshold list too short for column r clears
                    // the pair instead of keeping it.
                    if (pair != null && numEventsPair != null && r < numEventsPair.second.size()) {
                        int count = pair.first;
                        double revenue = pair.second;

                        // A zero or negative threshold disables the event, and >= lets a count
                        // already above the threshold still fire.
                        if (numEventsPair.second.get(r) > 0 && count >= numEventsPair.second.get(r)) {
                            // Log event
                            if (revenue > 0) {
                                SdkManager.getInstance().gameCallbacks.sendFirebaseEvent(numEventsPair.first, revenue);
                            }

                            resetPairs.add(new Pair<>(0, 0.0));
                        } else {
                            resetPairs.add(pair);
                        }
                    } else {
                        resetPairs.add(new Pair<>(0, 0.0));
                    }
                    index++;
                }

                // The list is stored only when both indexes were processed.
                if (resetPairs.size() == 2) {
                    Logger.d("MireVikSDK", "EventTracker: computeEventType1Metrics updated");
                    adPlacementDataForEventType1.put(adPlacement, resetPairs);
                }

                Logger.d("MireVikSDK", "EventTracker: computeEventType1Metrics done: " + adPlacementDataForEventType1 + " " + resetPairs);
            }
        } catch (Exception e) {
            Log.e("MireVikSDK", "EventTracker: computeEventType1Metrics: exception: " + e.getMessage());
        }
    }

    /**
     * Sends the interstitial or rewarded video revenue plus the banner pair at the same index, so
     * banner revenue is reported only together with a full-screen ad. Example with defaults:
     * banners hold 0.03 at index 0, then an interstitial worth 0.5 meets threshold 1 and sends
     * event2_rev1 with 0.53. Both index 0 pairs then become (0, 0.0).
     */
    public synchronized void computeEventType2Metrics(String adPlacement) {
        try {
            // Only interstitial and rewarded video are checked:
            // when their count reaches the threshold at index r, send the event with
            // their revenue plus the banner revenue, then reset their data and the banner data.
            int r = 0;
            // Column: interstitial 0, rewarded_video 1; a banner impression returns here and only
            // accumulates.
            switch (adPlacement) {
                case "interstitial" -> r = 0;
                case "rewarded_video" -> r = 1;
                default -> {
                    return;
                }
            }

            List<Pair<Integer, Double>> adCountPairs = adPlacementDataForEventType2.get(adPlacement);
            List<Pair<Integer, Double>> bannerCountPairs = adPlacementDataForEventType2.get("banner");
            List<Pair<Integer, Double>> resetAdCountPairs = new ArrayList<>();
            List<Pair<Integer, Double>> resetBannerCountPairs = new ArrayList<>();
            if (adCountPairs != null) {
                int index = 0;
                for (Pair<Integer, Double> pair: adCountPairs) {
                    if (index >= 2)
                        return;

                    Pair<String, List<Integer>> numEventsPair = eventsTrackerRuntime.runtimeDataEvent2.get(index);
                    if (pair != null && numEventsPair != null && r < numEventsPair.second.size()) {
                        int adCount = pair.first;
                        double adRevenue = pair.second;

                        // Take current bannerCountPairs
                        int bannerCount = bannerCountPairs != null
                                && index < bannerCountPairs.size()
                                ? bannerCountPairs.get(index).first : 0;
                        double bannerRevenue = bannerCountPairs != null
                                && index < bannerCountPairs.size()
                                ? bannerCountPairs.get(index).second : 0.0;

                        // When the threshold is missed, both pairs are copied unchanged so banner
                        // data keeps accumulating; a missing banner list is read as (0, 0.0).
                        boolean shouldReset = false;
                        // The send needs positive revenue from the full-screen ad itself; banner
                        // revenue alone never triggers it, yet the banner pair is still cleared on
                        // reset.
                        if (numEventsPair.second.get(r) > 0 && adCount >= numEventsPair.second.get(r)) {
                            // Log event
                            if (adRevenue > 0)
                                SdkManager.getInstance().gameCallbacks.sendFirebaseEvent(numEventsPair.first, adRevenue + bannerRevenue);

                            shouldReset = true;
                        }

                        // Reset ad data
                        resetAdCountPairs.add(shouldReset ? new Pair<>(0, 0.0) : new Pair<>(adCount, adRevenue));

                        // Reset banner data
                        resetBannerCountPairs.add(shouldReset ? new Pair<>(0, 0.0) : new Pair<>(bannerCount, bannerRevenue));
                    } else {
                        // An unusable entry or pair clears both the ad and the banner pair at this
                        // index.
                        resetAdCountPairs.add(new Pair<>(0, 0.0));
                        resetBannerCountPairs.add(new Pair<>(0, 0.0));
                    }
                    index++;
                }

                // Both lists are written together only when each has two pairs, which keeps ad and
                // banner data in step.
                if (resetAdCountPairs.size() == 2 && resetBannerCountPairs.size() == 2) {
                    Logger.d("MireVikSDK", "EventTracker: computeEventType2Metrics updated");
                    adPlacementDataForEventType2.put(adPlacement, resetAdCountPairs);
                    adPlacementDataForEventType2.put("banner", resetBannerCountPairs);
                }

                Logger.d("MireVikSDK", "EventTracker: computeEventType2Metrics done: " + adPlacementDataForEventType2);
            }
        } catch (Exception e) {
            Log.e("MireVikSDK", "EventTracker: computeEventType2Metrics: exception: " + e.getMessage());
        }
    }

    /**
     * Each runtimeDataEvent3 entry is (event name, interval), and the interval is compared with
     * currentTimestamp minus lastEvent3SentAt in whatever unit the caller's timestamps use.
     * Forcing skips the elapsed-time test but not the interval > 0 test. Example with defaults and
     * a forced call: banner (5, 0.2) and interstitial (1, 0.5) at index 0 send event3_rev1 with
     * 0.7, then index 0 is zeroed for every placement. Index 1 has -1 and stays untouched.
     */
    public synchronized void computeEventType3Metrics(long currentTimestamp, boolean shouldForceCheck) {
        try {
            // Time to send profits event
            // Condition:
            //  if currentTimestamp minus the last sent time is at least the interval (or the check is forced)
            //  then send the event with the revenue summed over all ad placements and reset their data
            int eventTypeSize = eventsTrackerRuntime.runtimeDataEvent3.size();
            boolean[] shouldReset = new boolean[eventTypeSize];
            int index = 0;
            for (Pair<String, Integer> numEventsPair : eventsTrackerRuntime.runtimeDataEvent3) {
                // Bails out before the reset pass on a third entry, when fewer than three
                // placements are stored, or when no last-sent slot exists for the index.
                if (index >= 2 || adPlacementDataForEventType3.size() < 3 || index >= lastEvent3SentAt.size())
                    return;

                if (numEventsPair.second > 0
                        && (shouldForceCheck || (currentTimestamp - lastEvent3SentAt.get(index) >= numEventsPair.second))) {
                    // The last-sent time moves even when the sum is zero and nothing is sent, so
                    // the interval restarts either way.
                    lastEvent3SentAt.set(index, currentTimestamp);

                    // Sum all revenues for this event index
                    double adRevenue = 0.0;
                    // Sums every key in the map, so an extra placement created by
                    // updateDataInEachEventType counts too, though only the three named placements
                    // are reset below.
                    for (Map.Entry<String, List<Pair<Integer, Double>>> entry : adPlacementDataForEventType3.entrySet()) {
                        List<Pair<Integer, Double>> adPlacementRevenue = entry.getValue();
                        if (adPlacementRevenue != null && index < adPlacementRevenue.size()) {
                            adRevenue = adRevenue + adPlacementRevenue.get(index).second;
                        }
                    }

                    // Log event with adRevenue
                    if (adRevenue > 0)
                        SdkManager.getInstance().gameCallbacks.sendFirebaseEvent(numEventsPair.first, adRevenue);

                    shouldReset[index] = true;
                }

                index++;
            }


            // The second pass rebuilds each named placement's list up to eventTypeSize entries,
            // zeroing the indexes flagged above and keeping the rest.
            List<String> adPlacements = Arrays.asList("banner", "interstitial", "rewarded_video");
            for (String adPlacement: adPlacements) {
                List<Pair<Integer, Double>> pairs = adPlacementDataForEventType3.get(adPlacement);
                // A missing placement yields an empty list, so resetPairs stays empty and nothing
                // is stored for it.
                if (pairs == null) {
                    // use an empty list
                    pairs = new ArrayList<>();
                }

                List<Pair<Integer, Double>> resetPairs = new ArrayList<>();
                for (int i = 0; i < eventTypeSize; i++) {
                    if (i < pairs.size()) {
                        if (shouldReset[i]) {
                            resetPairs.add(new Pair<>(0, 0.0));
                        } else {
                            resetPairs.add(pairs.get(i));
                        }
                    }
                }

                // With a single runtimeDataEvent3 entry, resetPairs holds one pair and the map is
                // left as it was.
                if (resetPairs.size() == 2) {
                    adPlacementDataForEventType3.put(adPlacement, resetPairs);
                }
            }

            Logger.d("MireVikSDK", "EventTracker: computeEventType3Metrics done: " + adPlacementDataForEventType3);
        } catch (Exception e) {
            Log.e("MireVikSDK", "EventTracker: computeEventType3Metrics: exception: " + e.getMessage());
        }
    }
}
