package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ads.sdk.supplemental.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import server.StandInServer;

/**
 * The Java PuzzleMaster (the Kotlin one is off on Android). A returning player left yesterday's
 * day started with goal 2 ready to claim; at start the day change grants that reward (runtime
 * puzzle_master_var1: dayExpiryAutoGrant 1), today's non-payer goals are set and the screen is
 * auto-triggered. Goal progress and claims from the game are kept and tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleMasterTest {
    @Test
    public void newDayGrantsYesterdaysRewardAndSetsTodaysGoals() throws Exception {
        // What yesterday's session left: the user record (level 5), cached runtimes and experiments
        // (puzzle_master variant 1), and the started day with goal 2 ready to claim.
        File sdkDir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "adsSDK");
        sdkDir.mkdirs();
        Files.write(new File(sdkDir, "user_data.json").toPath(), ("{\"userId\":\"returning-1\",\"install_time\":"
                + (Util.getCurrentTimeStamp() - 86400) + ",\"sn_life\":3,\"puzzleLevelNum\":5,\"tracking_fraction\":50}").getBytes());
        Files.copy(Paths.get("stubs/server/data/cdn.example/misc_web_server/runtimes/prod/0/appGuruz/2004/config.json"),
                new File(sdkDir, "runtime_data.json").toPath());
        // name:version:timestamp:offCodeVersions:weights:chosenVariant:hash:distributions:onFlag
        Files.write(new File(sdkDir, "exp_data.json").toPath(),
                "{\"version\":\"1\",\"userExp\":\"puzzle_master:1:20261201::0_100:1:0:1=0:1\"}".getBytes());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cgsdk_sharedPrefs", 0);
        prefs.edit().putLong("puzMast_lastDayChecked", Util.getDMinusNDaysMidnightTimestamp(1))
                .putBoolean("puzMast_isStartedForDay", true).putBoolean("puzMast_shouldShowFtue", false)
                .putString("puzMast_goalsData", "3@1.1_1_0@1@2&5@2.3_2_0@1@1&7@4.5_1_0@1@0").commit();
        GameHost host = new GameHost();
        host.start();

        assertEquals("sendPuzzleMasterExpiryRewards[2.3_2_0]", host.waitFor("sendPuzzleMasterExpiryRewards", 10));
        String data = host.waitFor("sendPuzzleMasterData", 5);
        assertTrue(data, data.startsWith("sendPuzzleMasterData[" + Util.getMidnightTimestamp() + ", false, 0, 0, 0, 3@1.1_1_0@1@0&5@2.3_2_0@1@0&7@4.5_1_0@1@0&"));
        assertNotNull(host.waitFor("sendPuzzleMasterAutoTrigger", 5));

        host.step("impl.puzzleMaster.PuzzleMaster.onPuzzleMasterScreenViewed");
        host.step("impl.puzzleMaster.PuzzleMaster.onGoalCompleted 3 0 1 1&0&0");
        host.step("impl.puzzleMaster.PuzzleMaster.onPuzzleMasterScreenClosed 3 0 1 2&0&0");
        assertEquals(3, prefs.getInt("puzMast_totalProg", -1));
        assertEquals(1, prefs.getInt("puzMast_curGoalId", -1));
        assertTrue(prefs.getString("puzMast_goalsData", "").startsWith("3@1.1_1_0@1@2&5@2.3_2_0@1@0&"));

        host.step("pause"); // forced sync, or while a sync is in flight the next one, 30 s after the last
        String received = "";
        for (int i = 0; i < 45 && !received.contains(":puzzle_master:reward_grant:"); i++) {
            host.run(Duration.ofSeconds(1));
            received = String.join("\n", StandInServer.receivedTrackings());
        }
        for (String event : new String[]{"goals_set", "goal_complete", "reward_grant"})
            assertTrue(event, received.contains(":puzzle_master:" + event + ":"));
    }
}
