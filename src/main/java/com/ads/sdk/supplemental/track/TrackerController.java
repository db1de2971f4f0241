/*
 * Singleton that drives upload of tracking records. initialise stores the activity, loads saved
 * records from a JSON file and schedules a sync every 30 seconds after a 10-second delay.
 * updateInPendingTracking appends ^-separated records and saves them, or buffers them until
 * loading ends. syncPendingTrackingToServer posts the first 50 records (100 when forced) with
 * game, user and build details through a Volley queue, and respHandler drops as many as the server
 * reports stored, then saves. reqInProgress and lastRequestAt stop a new request while one is
 * pending and space unforced attempts 30 seconds apart.
 */
package com.ads.sdk.supplemental.track;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.diskIOManager.FileOperations;
import com.ads.sdk.supplemental.user.User;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.sdk.AppLovinSdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// before using, you must call initialise() and
// before app close or going background, you must call syncPendingTrackingToServer()
public class TrackerController
{
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile TrackerController trackerController = null;
    private static final String fileName = "trackings.json";
    /**
     * Seconds for the scheduler; the same number is compared with timestamp differences in
     * syncPendingTrackingToServer.
     */
    private static final int trackingSyncInterval = 30;
    /**
     * Batch caps: 50 for a periodic sync, 100 for a forced one.
     */
    private static final int maxTrackingsToSyncInBatch = 50;
    private static final int maxTrackingsToSyncOnPause = 100;
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private final Tracker tracker;
    private RequestQueue requestQueue;
    /**
     * dataLoaded turns true only after the file is read. Until then records are buffered, because
     * fromStringData replaces the whole list and would drop anything added earlier.
     */
    private boolean initDone = false, dataLoaded = false, reqInProgress = false;
    /**
     * Time of the last attempt, or the server's "ls" value. The initial 0 lets the first unforced
     * sync through.
     */
    private long lastRequestAt = 0;

    private TrackerController()
    {
        tracker = new Tracker();
    }

    public static TrackerController getInstance()
    {
        if(trackerController == null)
        {
            synchronized(TrackerController.class)
            {
                // Checked again under the lock, because another thread may have created the
                // instance between the first check and taking the lock.
                if(trackerController == null)
                    trackerController = new TrackerController();
            }
        }
        return trackerController;
    }

    public void initialise(Activity activity)
    {
        if(activity == null)
        {
            Log.e("MireVikSDK", "Track: Native: TrackerController: null activity provided in initialise");
            return;
        }

        // A second call returns here, so loading and scheduling happen on the first call.
        if(initDone)
            return;

        // Set before loading, because saveData requires initDone and is reached when buffered
        // records are replayed after the load.
        initDone = true;
        tracker.setActivity(activity);
        loadData(activity);

        // The first run comes 10 seconds after init, then 30 seconds after each run ends. These
        // runs are unforced, so the time gap and the 50-record cap apply.
        scheduler.scheduleWithFixedDelay(() -> syncPendingTrackingToServer(false), 10, trackingSyncInterval, TimeUnit.SECONDS);
    }

    public synchronized void updateInPendingTracking(String tracking)
    {
        if(!Constants.GetIsTrackingEventsServiceEnabled())
            return;

        if(!Util.isValidString(tracking))
            return;

        // loadData replays these buffered records once the file has been read.
        if (!dataLoaded)
        {
            tracker.addToPendingTrackingsBeforeInit(tracking);
            return;
        }

        if(tracker.activity == null)
            return;

        try
        {
            // One call may carry several records joined by ^. Each counts separately, so "a^b"
            // adds two entries and raises trackingCounter by 2.
            List<String> newTrackings = Arrays.asList(tracking.split("\\^"));
            tracker.trackings.addAll(newTrackings);
            tracker.trackingCounter += newTrackings.size();
            // Each successful add rewrites the file, so queued records survive until the next
            // sync.
            saveData(tracker.activity);
        }
        catch (Exception e)
        {
            Log.e("MireVikSDK", "Track: Native: TrackerController: error in updateInPendingTracking: " + e.getMessage());
        }
    }

    public synchronized void syncPendingTrackingToServer(boolean force)
    {
        if(!Constants.GetIsTrackingEventsServiceEnabled())
            return;

        long currentTimestamp = Util.getCurrentTimeStamp();

        // last request was sent less than 30 seconds ago
        if(reqInProgress || (!force && (currentTimestamp - lastRequestAt) < trackingSyncInterval))
            return;

        // sync trackings to server
        JSONObject dataObj = new JSONObject();
        JSONObject reqJsonObj = new JSONObject();
        final Map<String, String> requestInfo = new HashMap<>();
        // Forced calls skip the time gap but still stop while a request is pending.
        int trackingsToSync = force ? maxTrackingsToSyncOnPause :  maxTrackingsToSyncInBatch;

        try
        {
            // Records are only read here. They stay queued until respHandler drops the count the
            // server confirms, so a failed request loses none.
            String trackingsToSend = tracker.getFirstNTrackings(trackingsToSync);

            // An empty queue ends the call without a request.
            if(!Util.isValidString(trackingsToSend))
                return;

            // Each lookup runs only while its sentinel value remains, so it normally happens on
            // the first sync.
            if(tracker.buildNumber == 0)
                tracker.buildNumber = Util.getBuildNumber(tracker.activity);

            if(tracker.utcOffset == -1)
                tracker.utcOffset = Util.getUTCOffsetInSeconds();

            // Country code from the AppLovin SDK configuration, cached on the tracker.
            if(tracker.countryCode.equals("-1"))
                tracker.countryCode = AppLovinSdk.getInstance(tracker.activity).getConfiguration().getCountryCode();

            // Values are sent as strings, hence the "" + prefixes.
            dataObj.put("gid", "" + Constants.GetGameId());
            dataObj.put("cli", "0");
            dataObj.put("rid", "" + User.getInstance().userData.userId);

            dataObj.put("co", "" + Constants.GetCompanyName());
            dataObj.put("b", "" + tracker.buildNumber);
            dataObj.put("coc", "" + User.getInstance().userData.countryCode);
            dataObj.put("cohort", "" + User.getInstance().userData.calendarDay);
            dataObj.put("utco", "" + tracker.utcOffset);

            dataObj.put("td", trackingsToSend);
            // respHandler expects this controller and action echoed back before it acts on a
            // reply.
            reqJsonObj.put("a", "sync");
            reqJsonObj.put("c", "tracker");
            reqJsonObj.put("d", dataObj);
            // The whole JSON goes as one form field, "data", which getParams returns for the
            // form-encoded POST.
            requestInfo.put("data", reqJsonObj.toString());

            Logger.d("MireVikSDK", "Track: Native: TrackerController: syncPendingTrackingToServer: " + trackingsToSend);


            // Created lazily on the application context rather than on the activity itself.
            if(requestQueue == null)
                requestQueue = Volley.newRequestQueue(tracker.activity.getApplicationContext());

            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.tracking.example/track/rest",
                    response ->
                    {
                        Logger.d("MireVikSDK", "Track: Native: TrackerController: respHandler: response received: " + response);

                        // send to parser
                        respHandler(response);
                    }, error ->
            {
                Logger.d("MireVikSDK", "Track: Native: TrackerController: respHandler: error received: " + error);
                // On a network error the records stay queued, and the next unforced try waits 30
                // seconds from now.
                reqInProgress = false;
                lastRequestAt = Util.getCurrentTimeStamp();
            })
            {
                @Override
                public Map<String, String> getParams()
                {
                    return requestInfo;
                }

                @Override
                public Map<String, String> getHeaders()
                {
                    final Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };

            // Cleared only in the response or error callbacks, or in the catch below.
            reqInProgress = true;
            requestQueue.add(stringRequest);
        }
        catch(Exception e)
        {
            Log.e("MireVikSDK", "Track: Native: TrackerController: exception in syncPendingTrackingToServer: " + e.getMessage());
            reqInProgress = false;
        }
    }

    /**
     * Parses the reply. On success, "d.sc" is how many leading records the server stored and
     * "d.ls" replaces lastRequestAt.
     */
    private void respHandler(String response)
    {
        try
        {
            JSONObject json = new JSONObject(response);
            if(json.optBoolean("s")) // if success true
            {
                String controller = json.optString("c");
                String action = json.optString("a");
                // A reply for another controller or action only clears the flag and leaves
                // lastRequestAt as it was.
                if(!controller.equals("tracker") || !action.equals("sync"))
                {
                    reqInProgress = false;
                    return;
                }

                JSONObject resData = json.optJSONObject("d");
                if (resData != null)
                {
                    // Example: ls = 1000 makes any unforced sync before 1030 return early.
                    lastRequestAt = Long.parseLong(resData.optString("ls"));
                    // Records appended during the request sit after the sent ones, so dropping
                    // from the front removes only what was sent. With 60 queued and sc = 50, 10
                    // remain. A missing or non-numeric value throws and is caught below, leaving
                    // the queue unchanged.
                    tracker.cleanSyncedTrackings(Integer.parseInt(resData.optString("sc")));
                    saveData(tracker.activity); // save state after clean
                }
            }
            else
                lastRequestAt = Util.getCurrentTimeStamp(); // if not success, retry after 30 seconds from now

            reqInProgress = false;
        }
        catch (Exception e)
        {
            Log.e("MireVikSDK", "Track: Native: TrackerController: respHandler: exception in respHandler: " + e.getMessage());
            reqInProgress = false;
        }
    }

    private void loadData(Activity activity)
    {
        if(activity == null)
            return;

        // Reading, replaying the buffer and clearing it run in that order, so records added before
        // loading end up after the stored ones.
        Runnable loadFromFile = () ->
        {
            String data = FileOperations.readFile(activity, fileName);
            // An empty file leaves the list empty.
            if(!data.isEmpty())
                tracker.fromStringData(data);

            dataLoaded = true;
            // Goes back through updateInPendingTracking, which now appends and saves because
            // dataLoaded is true.
            updateInPendingTracking(tracker.beforeInitPendingTrackings);
            tracker.beforeInitPendingTrackings = "";
        };

        // On the main thread the file work moves to the common pool via
        // CompletableFuture.runAsync. Elsewhere it runs on the calling thread.
        if(Util.isMainThread())
            CompletableFuture.runAsync(loadFromFile);
        else
            loadFromFile.run();
    }

    public void saveData(Activity activity)
    {
        if(!initDone || activity == null)
            return;

        // The JSON is built when the runnable runs, so a background save writes the queue as it is
        // at that moment.
        Runnable writeToFile = () -> FileOperations.writeFile(activity, fileName, tracker.toStringData());
        if(Util.isMainThread())
            CompletableFuture.runAsync(writeToFile);
        else
            writeToFile.run();
    }

    /**
     * Builds the same 53-field layout as TrackerShared.getString: tag, code, timestamp, stats1
     * padded to 40 fields, and stats2 padded to 10 fields with zeros.
     */
    public String createSharedTracking(String code, String stats1, String stats2)
    {
        final StringBuilder sb = new StringBuilder("shared" + ":" + code + ":" + Util.getCurrentTimeStamp() + ":");

        int commaCount = 0;
        if(!stats1.isEmpty())
        {
            sb.append(stats1).append(":");
            // split with -1 keeps trailing empty fields, so "a:b:" counts as 3.
            commaCount = stats1.split(":", -1).length;
        }
        // Pads with empty fields. Example: stats1 "a:b" writes "a:b:" and then 38 colons, filling
        // 40 slots.
        for(int i = commaCount; i < 40; ++i)
            sb.append(":");

        commaCount = 0;
        if(!stats2.isEmpty())
        {
            sb.append(stats2).append(":");
            commaCount = stats2.split(":", -1).length;
        }
        // Pads with zeros. Empty stats2 gives ten "0:" pieces, and "1:2" gives "1:2:" plus eight
        // of them.
        for(int i = commaCount; i < 10; ++i)
            sb.append("0" + ":");

        return sb.substring(0, sb.length() - 1); // remove last separator
    }
}
