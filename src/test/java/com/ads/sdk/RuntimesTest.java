package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ads.sdk.supplemental.runtime.Runtimes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** After the download, getRuntimeDataForGame answers the game_* runtime as k=v:k=v, a matched segment's config first. */
@RunWith(RobolectricTestRunner.class)
public class RuntimesTest {
    @Test
    public void gameKeysAnswerTheDownloadedRuntimesFlattened() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25)); // runtimes and experiments downloaded

        Runtimes runtimes = Runtimes.getInstance();
        // The segment config downloads on the Kotlin ticker's first tick, beside the runtimes.
        for (int i = 0; i < 25 && runtimes.getRuntimeDataForGame("game_hint_config").contains("runtime"); i++) {
            host.run(Duration.ofMillis(200));
        }
        assertEquals("level_start=100:level_complete=100", runtimes.getRuntimeDataForGame("game_tracking_fractions"));
        // The runtime holds hints=3:source=runtime; the downloaded segment config binds seg_cfg for variant 1.
        assertEquals("hints=5:source=segment", runtimes.getRuntimeDataForGame("game_hint_config"));
        assertEquals("", runtimes.getRuntimeDataForGame("game_not_in_runtimes"));
        assertEquals("", runtimes.getRuntimeDataForGame("lb_config_var1")); // not a game key
    }
}
