/*
 * Holds the settings EventsTracker reads. For event types 1 and 2, each entry pairs an event name
 * with per-placement count thresholds; for event type 3, it pairs a name with a time interval. The
 * tracker treats zero or negative values as disabled. The built-in defaults below apply until init
 * pulls the aro_events runtime data and replaces the three lists.
 */
package com.ads.sdk.ads.model;

import android.util.Pair;

import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.runtime.Runtimes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

class EventsTrackerRuntime {
    /**
     * Entry 0 thresholds by column are banner 10, interstitial 1 and rewarded_video 1; entry 1 is
     * disabled.
     */
    protected List<Pair<String, List<Integer>>> runtimeDataEvent1 = new ArrayList<>(Arrays.asList(
            new Pair<>("event1_rev1", Arrays.asList(10, 1, 1)),
            new Pair<>("event1_rev2", Arrays.asList(-1, -1, -1))
    ));

    /**
     * Columns are interstitial, then rewarded_video; banners have no column here.
     */
    protected List<Pair<String, List<Integer>>> runtimeDataEvent2 = new ArrayList<>(Arrays.asList(
            new Pair<>("event2_rev1", Arrays.asList(1, 1)),
            new Pair<>("event2_rev2", Arrays.asList(-1, -1))
    ));

    /**
     * The second value is the minimum gap between two sends of that event.
     */
    protected List<Pair<String, Integer>> runtimeDataEvent3 = new ArrayList<>(Arrays.asList(
            new Pair<>("event3_rev1", 30),
            new Pair<>("event3_rev2", -1)
    ));

    EventsTrackerRuntime() {
    }

    protected void init() {
        loadRuntimes();
    }

    /**
     * Each list is replaced as soon as it parses, so an exception on et2 or et3 leaves earlier
     * lists updated and later ones unchanged. An empty payload, or one that fails
     * isValidJSONObject, keeps the current lists.
     */
    private void loadRuntimes() {
        String eventsRuntimeData = Runtimes.getInstance().getRuntimeData("aro_events");
        if (eventsRuntimeData != null && !eventsRuntimeData.isEmpty()) {
            try {
                JSONObject eventsDataJo = new JSONObject(eventsRuntimeData);
                if (Util.isValidJSONObject(eventsDataJo)) {
                    runtimeDataEvent1 = Util.parseStringToListPairList(eventsDataJo.optString("et1"), "\\^", "@", "_", value -> value.toString(), value -> Integer.parseInt(value));
                    runtimeDataEvent2 = Util.parseStringToListPairList(eventsDataJo.optString("et2"), "\\^", "@", "_", value -> value.toString(), value -> Integer.parseInt(value));
                    runtimeDataEvent3 = Util.parseStringToPairList(eventsDataJo.optString("et3"), "\\^", "@", value -> value.toString(), value -> Integer.parseInt(value));

                    Logger.d("MireVikSDK", "EventTracker: EventsTrackerRuntime: loadRuntimes: runtimeDataEvent1: " + runtimeDataEvent1);
                    Logger.d("MireVikSDK", "EventTracker: EventsTrackerRuntime: loadRuntimes: runtimeDataEvent2: " + runtimeDataEvent2);
                    Logger.d("MireVikSDK", "EventTracker: EventsTrackerRuntime: loadRuntimes: runtimeDataEvent3: " + runtimeDataEvent3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
