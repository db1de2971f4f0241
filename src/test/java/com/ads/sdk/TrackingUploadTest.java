package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** Records the features queue wait in trackings.json, reach the tracking server's data field on pause, and its sc clears them. */
@RunWith(RobolectricTestRunner.class)
public class TrackingUploadTest {
    @Test
    public void pendingRecordsAreUploadedOnPauseAndClearedByTheReply() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25)); // the download queues experiment records
        host.run(Duration.ofSeconds(1));
        File file = new File(host.game.getFilesDir().getParentFile(), "adsSDK/trackings.json");
        List<String> pending = Arrays.asList(new JSONObject(new String(Files.readAllBytes(file.toPath()))).getString("td").split("\\^"));
        assertTrue(pending.stream().anyMatch(t -> t.startsWith("shared:experiment:") && t.contains(":game_hint_config:")));
        assertTrue(StandInServer.receivedTrackings().stream().noneMatch(pending::contains)); // not sent yet: the last sync was < 30 s ago

        host.step("pause"); // forced sync
        host.run(Duration.ofSeconds(2));
        assertTrue(StandInServer.receivedTrackings().containsAll(pending));
        assertEquals("", new JSONObject(new String(Files.readAllBytes(file.toPath()))).getString("td"));
    }
}
