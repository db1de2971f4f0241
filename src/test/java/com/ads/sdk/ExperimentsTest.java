/*
 * Uses the tracking-fractions callback to know the configs are downloaded. It then checks three
 * things: the variant ExperimentManager allocates, the experiment record StandInServer receives
 * after a pause, and the userExp string saved to adsSDK/exp_data.json.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.supplemental.experiment.ExperimentManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import server.StandInServer;

/** After the download the game gets its allocated variant, and the allocations reach the server as experiment records. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    @Test
    public void downloadedExperimentIsAllocatedAndTracked() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25)); // runtimes and experiments downloaded

        // game_hint_config has weights 0_100: every user is in variant 1.
        assertEquals(1, ExperimentManager.getInstance().getChosenVariantForGame("game_hint_config", "1"));
        assertEquals(0, ExperimentManager.getInstance().getChosenVariantForGame("leaderboard", "5")); // only game_* keys

        // Pausing uploads the records. Splitting with limit -1 keeps the empty offCv field, so
        // fields 3 to 9 line up with game_hint_config:1:-1:1::1:1.
        host.step("pause");
        host.run(Duration.ofSeconds(2));
        // name:version:codeVersion:allowed:offCv:variant:onFlag
        assertTrue(StandInServer.receivedTrackings().stream()
                .anyMatch(t -> t.startsWith("shared:experiment:") && t.split(":", -1)[3].equals("game_hint_config")
                        && String.join(":", java.util.Arrays.copyOfRange(t.split(":", -1), 3, 10)).equals("game_hint_config:1:-1:1::1:1")));
        String saved = new JSONObject(new String(Files.readAllBytes(
                new File(host.game.getFilesDir().getParentFile(), "adsSDK/exp_data.json").toPath()))).getString("userExp");
        // userExp is a semicolon-separated list, so the allocation may sit anywhere in it. The
        // pattern checks for variant 1, the 0_100 weights and a numeric field.
        assertTrue(saved, saved.matches("(.*;)?game_hint_config:1:20261201::0_100:1:\\d+:.*"));
    }
}
