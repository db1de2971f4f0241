package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.impl.leaderboard.Leaderboard;
import com.ads.sdk.supplemental.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Once the experiment `leaderboard` and runtime `lb_config_var1` arrive (autoOptIn 1, 24 h,
 * cooldown 1 h, pre-start 30 min), an eligible player's board starts and runs with 29 bots; the
 * board's end and expiry come as the status check sees the clock pass them (the test hands the
 * ticker's check a later "now").
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    @Test
    public void boardRunsEndsExpiresAndGetsReady() throws Exception {
        GameHost host = new GameHost();
        host.start();
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelStart 1"); // minClears 0: eligible from level 1
        assertNotNull(host.waitFor("sendLeaderboardVariantUserStatus", 30));
        String running = host.waitFor("sendLeaderboardRunningStatus", 10);
        assertNotNull(running);
        long end = Util.getCurrentTimeStamp() + Long.parseLong(args(running)[1]);
        assertEquals(30, args(running)[2].split("#").length);

        host.step("impl.leaderboard.Leaderboard.onLeaderboardScreenViewed");
        host.calls.clear();
        host.step("impl.leaderboard.Leaderboard.onLeaderboardScoreUpdate 100000");
        running = host.waitFor("sendLeaderboardRunningStatus", 5);
        assertTrue(running, args(running)[2].startsWith("0_100000#"));   // the player ranks first
        assertEquals("false", args(running)[5]);                         // screen just viewed: no cover view

        Leaderboard.getInstance().checkAndUpdateLBStatus(end + 5, true);
        String ended = host.waitFor("sendLeaderboardEndStatus", 5);
        assertTrue(ended, ended.startsWith("sendLeaderboardEndStatus[1, 0_100000#"));
        assertTrue(ended, ended.endsWith(", 1_100^2_3&1_60^2_2&1_30^2_1, true, true, true, 1_100#2_3]"));

        Leaderboard.getInstance().checkAndUpdateLBStatus(end + 1800 + 5, true);
        assertEquals("sendLeaderboardExpiryStatus[1, true, 1_100#2_3]", host.waitFor("sendLeaderboardExpiryStatus", 5));

        host.step("impl.leaderboard.Leaderboard.onEndFlowCompletedInGame true");
        Leaderboard.getInstance().checkAndUpdateLBStatus(end + 1800 + 10, true);
        String ready = host.waitFor("sendLeaderboardReadyToStartStatus", 5);
        assertTrue(ready, ready.matches("sendLeaderboardReadyToStartStatus\\[2, 17\\d\\d\\]"));
    }

    private static String[] args(String call) {
        return call.substring(call.indexOf('[') + 1, call.length() - 1).split(", ");
    }
}
