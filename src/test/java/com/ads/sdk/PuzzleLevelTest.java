/*
 * Drives one session through the host: waits for the start to finish, plays three cleared levels
 * that each use a power-up and then a started and failed fourth level, and checks the level number
 * in both user records, the Adjust token counts and that a pause writes the level into
 * user_data.json.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustRecords;
import com.ads.sdk.supplemental.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Level events reach the player's level in the Java and Kotlin user records, the app's Adjust
 * puzzle_start / puzzle_clear / puzzle_fail events (gwxo5m, old1xf, uf0z5b; "hammer" and level 1-3
 * have no token), and the growth hook that counts clears (lvl3ev at 3 clears).
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleLevelTest {
    @Test
    public void levelEventsReachUserRecordsAdjustAndGrowth() throws Exception {
        GameHost host = new GameHost();
        host.start();
        // The tracking fractions arrive only after the runtimes and experiments have downloaded,
        // so level events are sent once that data is loaded.
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25));
        host.run(Duration.ofSeconds(1));
        // Each pass sends a start, a power-up use and a completion with the value 40, which gives
        // three starts and three clears.
        for (int level = 1; level <= 3; level++) {
            host.step("puzzleLevel.PuzzleLevelBridge.onLevelStart " + level);
            host.step("puzzleLevel.PuzzleLevelBridge.onPowerUpUsed hammer");
            host.step("puzzleLevel.PuzzleLevelBridge.onLevelComplete " + level + " 40");
        }
        // The fourth level's start raises the start count to 4, and its failure adds the only
        // fail, while clears stay at 3.
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelStart 4");
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelFail 4 1");
        host.run(Duration.ofSeconds(1));

        // After level 4 is started and failed, both the Java and the Kotlin user records read 4.
        assertEquals(4, User.getInstance().userData.puzzleLevelNum);
        Object kotlinUser = com.mirevik.common.supplemental.user.User.INSTANCE; // internal getter, read by name
        // invoke returns a boxed Integer, so assertEquals compares it with a boxed 4 through
        // equals.
        assertEquals(4, kotlinUser.getClass().getMethod("getPuzzleLevelNum$mirevik_android_sdk").invoke(kotlinUser));
        // Expected counts: 3 starts plus 1 gives 4, then 3 clears, 1 fail, and the growth event
        // once, at the third clear.
        List<String> tokens = AdjustRecords.eventTokens();
        assertEquals(4, Collections.frequency(tokens, "gwxo5m"));
        assertEquals(3, Collections.frequency(tokens, "old1xf"));
        assertEquals(1, Collections.frequency(tokens, "uf0z5b"));
        assertEquals(1, Collections.frequency(tokens, "lvl3ev"));

        // The pause makes the SDK save its user record, and the file is then read as raw text.
        host.step("pause");
        host.run(Duration.ofSeconds(1));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "adsSDK/user_data.json");
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("\"puzzleLevelNum\":4"));
    }
}
