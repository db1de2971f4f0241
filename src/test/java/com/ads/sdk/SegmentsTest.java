package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * A segment config cached by an earlier run (the server's own file) is evaluated against the
 * historic data on cold open. The server then answers the same version, so no config-change
 * evaluation runs: the game_* answer and last_merged_configs.json come from the cold-open match.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentsTest {
    @Test
    public void coldOpenSegmentConfigIsWhatTheGameKeyAnswers() throws Exception {
        File cgsdk = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "cgsdk");
        cgsdk.mkdirs();
        Files.copy(Paths.get("stubs/server/data/www.config-server.example/misc_web_server/segments/prod/0/appGuruz/2004/config.json"),
                new File(cgsdk, "segment_config.json").toPath());

        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25)); // runtimes and experiments downloaded
        host.run(Duration.ofSeconds(1));

        assertEquals("hints=5:source=segment",
                com.ads.sdk.supplemental.runtime.Runtimes.getInstance().getRuntimeDataForGame("game_hint_config"));
        JSONObject merged = new JSONObject(new String(Files.readAllBytes(new File(cgsdk, "last_merged_configs.json").toPath())));
        assertEquals("{\"hints\":\"5\",\"source\":\"segment\"}", merged.getJSONObject("configs").getJSONObject("game_hint_config").toString());
    }
}
