/*
 * Holds the persisted per-user fields as a mutable record and converts them to and from the JSON
 * stored in the user data file. The EventsTracker state is nested in that JSON under its own key.
 */
package com.ads.sdk.supplemental.user;

import com.ads.sdk.ads.model.EventsTracker;
import com.ads.sdk.supplemental.Util;

import org.json.JSONObject;

public class UserData
{
    public String  userId             = "";
    public int     calendarDay        = 0;
    public boolean firstSessionOfDay  = false;
    public int     sessionNumOfTheDay = 0;
    public int     sessionNumLifeTime = 0;
    public int     puzzleLevelNum     = 0;
    public long    installTimestamp   = 0;
    public int     numBnImpsSeen      = 0;
    public boolean isPayer            = false;
    /**
     * -1 marks an unset fraction; User.loadData generates one when it sees this value.
     */
    public int     trackingFraction   = -1;
    public String  countryCode        = "";

    /**
     * Each missing key falls back to a default, so older files still load; userId falls back to
     * "dummy" and install_time to the current time rather than zero.
     */
    public void parseJson(JSONObject json)
    {
        try
        {
            userId = json.optString("userId", "dummy");
            calendarDay = json.optInt("calendarDay", 0);
            firstSessionOfDay = json.optBoolean("firstSessionOfDay", false);
            sessionNumOfTheDay = json.optInt("sessionNumOfTheDay", 0);
            // Several JSON keys differ from the field names, and each must match exactly between
            // here and toJson or that value is lost on the next load.
            sessionNumLifeTime = json.optInt("sn_life", 0);
            puzzleLevelNum = json.optInt("puzzleLevelNum", 0);
            installTimestamp = json.optLong("install_time", Util.getCurrentTimeStamp());
            numBnImpsSeen = json.optInt("num_bn_imps", 0);
            isPayer = json.optBoolean("isPayer", false);
            trackingFraction = json.optInt("tracking_fraction", -1);
            countryCode = json.optString("country", "");

            // Parsing also restores the EventsTracker singleton's state, so calling this has a
            // side effect beyond these fields.
            EventsTracker.getInstance().loadData(json.optString("ads_event_tracker_data", ""));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("userId", userId);
            json.put("calendarDay", calendarDay);
            json.put("firstSessionOfDay", firstSessionOfDay);
            json.put("sessionNumOfTheDay", sessionNumOfTheDay);
            json.put("sn_life", sessionNumLifeTime);
            json.put("puzzleLevelNum", puzzleLevelNum);
            json.put("install_time", installTimestamp);
            json.put("num_bn_imps", numBnImpsSeen);
            json.put("isPayer", isPayer);
            json.put("tracking_fraction", trackingFraction);
            json.put("country", countryCode);

            // The tracker's saved state goes under the key that parseJson reads back with
            // optString.
            json.put("ads_event_tracker_data", EventsTracker.getInstance().saveData());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return json;
    }
}
