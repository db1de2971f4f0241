package com.ads.sdk;

import static org.junit.Assert.assertEquals;

import com.adjust.sdk.AdjustRecords;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** Retention: a player who installed a day and an hour ago gets the day-1 retention events, once. */
@RunWith(RobolectricTestRunner.class)
public class RetentionEventsTest {
    @Test
    public void dayOneRetentionEventsFireInTheDayOneWindow() throws Exception {
        // The SDK's own user record, as an earlier session left it.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "adsSDK");
        dir.mkdirs();
        long installed = System.currentTimeMillis() / 1000 - 86400 - 3600;
        JSONObject user = new JSONObject().put("userId", "Ret1-User").put("install_time", installed)
                .put("calendarDay", 0).put("sn_life", 3).put("sessionNumOfTheDay", 3).put("tracking_fraction", 50);
        Files.write(new File(dir, "user_data.json").toPath(), user.toString().getBytes(StandardCharsets.UTF_8));

        GameHost host = new GameHost();
        host.start();
        // Checked when the features start and then on the Kotlin ticker every 10 s.
        for (int i = 0; i < 22 && !AdjustRecords.eventTokens().contains("ADJUST_EVENT_TOKEN"); i++) host.run(Duration.ofSeconds(1));
        host.run(Duration.ofSeconds(1));

        // This app's retention token table holds the placeholder token for every day.
        assertEquals(1, Collections.frequency(AdjustRecords.eventTokens(), "ADJUST_EVENT_TOKEN"));
        assertEquals(1, ShadowLog.getLogsForTag("StandIn-Facebook").stream().filter(l -> l.msg.startsWith("logEvent: d1_ret_user ")).count());
        assertEquals(1, ShadowLog.getLogsForTag("StandIn-Firebase").stream().filter(l -> l.msg.startsWith("logEvent: d1_ret_user ")).count());
        assertEquals(0, ShadowLog.getLogsForTag("StandIn-Facebook").stream().filter(l -> l.msg.contains("d2_ret_user")).count());
    }
}
