package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.ads.sdk.supplemental.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Leaderboard and puzzle master eligibility: with minClears 0 a player must have reached level 1. A fresh player still on
 * level 0 is told the leaderboard variant but gets no board, and puzzle master reports the day with
 * no goals (goal id -1) and never auto-triggers. Once the player reaches level 1, the board starts.
 */
@RunWith(RobolectricTestRunner.class)
public class IneligiblePlayerTest {
    @Test
    public void playerBelowMinClearsGetsNoBoardAndNoGoals() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("sendLeaderboardVariantUserStatus", 30));
        assertEquals("sendPuzzleMasterData[" + Util.getMidnightTimestamp() + ", true, 0, 0, -1, ]", host.waitFor("sendPuzzleMasterData", 5));
        host.step("impl.leaderboard.Leaderboard.forceSendLBUpdateToGame");
        host.run(Duration.ofSeconds(2));
        for (String call : host.calls) {
            assertFalse(call, call.startsWith("sendLeaderboardRunningStatus") || call.startsWith("askToStartLeaderboard")
                    || call.startsWith("sendLeaderboardReadyToStartStatus") || call.startsWith("sendPuzzleMasterAutoTrigger"));
        }
        // Reaching level 1 in the session makes the player eligible at the next score update.
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelStart 1");
        host.step("impl.leaderboard.Leaderboard.onLeaderboardScoreUpdate 10");
        assertNotNull(host.waitFor("sendLeaderboardRunningStatus", 10));
    }
}
