/*
 * Keeps the in-memory queue of tracking records as strings, plus a running count, and converts
 * both to and from JSON, with the records joined by ^ under "td" and the count under "tc". Callers
 * append records, read the first n joined by ^ for upload, then drop that many once the server
 * confirms them. Records that arrive before stored data is loaded collect in a separate ^-joined
 * string. The activity and the cached build number, UTC offset and country code live here for the
 * controller to fill and reuse.
 */
package com.ads.sdk.supplemental.track;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.supplemental.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Tracker
{
    /**
     * Collections.synchronizedList makes single calls such as addAll atomic, but iteration still
     * needs an explicit lock on the list, which toStringData takes.
     */
    protected List<String> trackings = Collections.synchronizedList(new ArrayList<>());
    protected Activity activity;
    /**
     * Grows with every record added but is not lowered when synced records are dropped.
     */
    protected int trackingCounter = 0;
    /**
     * Records received before loading finishes, joined by ^; an empty string means none.
     */
    protected String beforeInitPendingTrackings = "";
    /**
     * The values 0 here, -1 below and "-1" below mark values not fetched yet; the controller fills
     * each on its first sync.
     */
    protected int buildNumber = 0;
    protected int utcOffset = -1;
    protected String countryCode = "-1";

    protected Tracker()
    {
    }

    protected void setActivity(Activity act)
    {
        // A null activity leaves any earlier one in place.
        if(act == null)
        {
            Log.e("MireVikSDK", "Track: Native: Tracker: setActivity: null activity provided in setActivity");
            return;
        }
        this.activity = act;
    }

    protected void fromStringData(String data)
    {
        if(Util.isValidString(data))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(data);
                // optInt gives 0 when "tc" is absent.
                trackingCounter = jsonObject.optInt("tc");

                String trackingData = jsonObject.optString("td");
                // An empty or missing "td" keeps the current list. The caret is escaped because
                // split takes a regex, so "a^b" becomes [a, b].
                if(Util.isValidString(trackingData))
                    this.trackings = Collections.synchronizedList(new ArrayList<>(Arrays.asList(trackingData.split("\\^"))));
            }
            catch(Exception e)
            {
                // Malformed JSON throws in the constructor before either field changes, so the
                // current state stays.
                Log.e("MireVikSDK", "Track: Native: Tracker: fromStringData: exception in fromStringData: " + e.getMessage());
            }
        }
    }

    protected String toStringData()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Read once into a local, so the lock and the join use the same list even if
            // fromStringData swaps in a new one meanwhile.
            List<String> currentTrackings = trackings;
            synchronized (currentTrackings)
            {
                // String.join iterates, which a synchronized list requires to happen under the
                // list's own lock.
                jsonObject.put("td", String.join("^", currentTrackings));
            }
            jsonObject.put("tc",  trackingCounter);
        }
        catch(Exception e)
        {
            Log.e("MireVikSDK", "Track: Native: Tracker: toStringData: exception in toStringData: " + e.getMessage());
            // An empty string signals failure to the caller.
            return "";
        }
        return jsonObject.toString();
    }

    protected synchronized String getFirstNTrackings(int n)
    {
        if (trackings.isEmpty())
            return "";

        StringBuilder stringBuilder = new StringBuilder(n * 200);
        // Example: n = 50 with 12 records joins all 12, and with 80 records joins the first 50.
        // Nothing is removed here.
        int trackingsToSync = Math.min(n, trackings.size());
        for (int i = 0; i < trackingsToSync; i++)
        {
            stringBuilder.append(trackings.get(i));
            // A separator goes only between records, giving "a^b^c" with no trailing caret.
            if (i < trackingsToSync - 1)
                stringBuilder.append("^");
        }
        return stringBuilder.toString();
    }

    /**
     * Same join as getFirstNTrackings, but over every record.
     */
    protected synchronized String getAllTrackings()
    {
        if (trackings.isEmpty())
            return "";

        StringBuilder stringBuilder = new StringBuilder(trackings.size() * 20);
        for (int i = 0; i < trackings.size(); i++)
        {
            stringBuilder.append(trackings.get(i));
            if (i < trackings.size() - 1)
                stringBuilder.append("^");
        }
        return stringBuilder.toString();
    }

    /**
     * Drops the first syncCounter entries. A count of zero or less drops nothing, and one reaching
     * the list size clears everything. With five entries, 2 keeps the last three and 5 or 7 empties
     * the list.
     */
    protected synchronized void cleanSyncedTrackings(int syncCounter)
    {
        if(syncCounter > 0 && syncCounter < trackings.size())
        {
            trackings.subList(0, syncCounter).clear();
        }
        else if(syncCounter >= trackings.size())
            trackings.clear();
    }

    protected void addToPendingTrackingsBeforeInit(String trackingInfo)
    {

        // The first record is stored alone, and later ones get a ^ in front.
        if(!beforeInitPendingTrackings.isEmpty())
            beforeInitPendingTrackings += ("^");
        beforeInitPendingTrackings += trackingInfo;
    }
}
