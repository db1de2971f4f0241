package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustRecords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import server.StandInServer;

/** Install, dau and level-milestone events with this app's tokens; one id_tracking record (puzzle events: PuzzleLevelTest). */
@RunWith(RobolectricTestRunner.class)
public class AdjustEventsTest {
    @Test
    public void firesThisAppsEventsAndTracksTheIdsOnce() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onSdkInitialised", 10));
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelComplete 5 40");
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelComplete 5 40");
        host.step("pause");
        host.run(Duration.ofSeconds(3));

        List<String> tokens = AdjustRecords.eventTokens();
        // install and dau on the first session, once each
        assertEquals(1, Collections.frequency(tokens, "myar5m"));
        assertEquals(1, Collections.frequency(tokens, "kamrs0"));
        assertEquals("2004", AdjustRecords.partnerParameters("myar5m").get("gid"));
        // The level-5 milestone fires once per user, however often level 5 is cleared.
        assertEquals(1, Collections.frequency(tokens, "4nihke"));

        List<String> ids = StandInServer.receivedTrackings().stream()
                .filter(r -> r.startsWith("shared:id_tracking:")).collect(Collectors.toList());
        assertEquals(1, ids.size());
        String[] f = ids.get(0).split(":", -1);
        // s2 Adjust id (32 hex digits), s3 Google ad id, s5 network from the attribution
        assertTrue(f[4].matches("[0-9a-f]{32}"));
        assertTrue(f[5].matches("[0-9a-f-]{36}"));
        assertEquals("Organic", f[7]);
        // The install attribution the stand-in hands over is tracked once as well.
        assertEquals(1, StandInServer.receivedTrackings().stream().filter(r -> r.startsWith("shared:adjust_attribution:")).count());
    }
}
