package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustRecords;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.supplemental.runtime.Runtimes;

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
import java.util.List;

/**
 * On a later session, the growth progress an earlier session saved (shared_data.json) is read
 * back, so an event already fired stays fired and counted clears keep counting, also a clear made
 * before the configs arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowthProgressKeptTest {
    @Test
    public void savedGrowthProgressIsKept() throws Exception {
        File data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
        long installed = System.currentTimeMillis() / 1000 - 3600;
        write(new File(data, "adsSDK/user_data.json"), new JSONObject().put("userId", "Keep1-User")
                .put("install_time", installed).put("sn_life", 2).put("sessionNumOfTheDay", 2).put("tracking_fraction", 50).toString());
        JSONObject saved = new JSONObject()
                .put("rbe_fb_events", new JSONObject().put("fb_ad_rev_1", true))
                .put("rbe_adwords_events", new JSONObject().put("fa_ad_rev_1", true))
                .put("rbe_adjust_events", new JSONObject().put("adrev1", true))
                .put("rbe_npc", 2)
                .put("web2App_events", new JSONObject().put("w2arv1", true))
                .put("web2App_npc", 2);
        // The Kotlin file store keeps this file as one JSON string.
        write(new File(data, "cgsdk/shared_data.json"), JSONObject.quote(saved.toString()));

        GameHost host = new GameHost();
        host.start();
        // The third clear in all, made before the configs arrive: the clear-count events fire
        // once they do.
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelComplete 3 30");
        for (int i = 0; i < 25 && !(Runtimes.getInstance().downloaded.get() && ExperimentManager.getInstance().downloaded.get()); i++)
            host.run(Duration.ofSeconds(1));
        host.run(Duration.ofSeconds(1));
        assertEquals(1, Collections.frequency(AdjustRecords.eventTokens(), "lvl3ev"));
        assertEquals(1, Collections.frequency(AdjustRecords.eventTokens(), "w2alv3"));
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelComplete 4 30");
        for (int i = 0; i < 50 && !(Boolean) GameHost.call("ads.Mediation.isInterstitialAdAvailable", Collections.emptyList()); i++)
            host.run(Duration.ofMillis(200));
        host.step("ads.Mediation.showInterstitialAd");
        host.run(Duration.ofSeconds(2));

        List<String> tokens = AdjustRecords.eventTokens();
        // A later clear does not fire them again.
        assertEquals(1, Collections.frequency(tokens, "lvl3ev"));
        assertEquals(1, Collections.frequency(tokens, "w2alv3"));
        // The ad-revenue events fired in the earlier session and do not fire again.
        assertTrue(tokens.contains("nvxzlk"));
        assertEquals(0, Collections.frequency(tokens, "adrev1"));
        assertEquals(0, Collections.frequency(tokens, "w2arv1"));
        assertEquals(0, ShadowLog.getLogsForTag("StandIn-Facebook").stream().filter(l -> l.msg.startsWith("logEvent: fb_ad_rev_1 ")).count());
        assertEquals(0, ShadowLog.getLogsForTag("StandIn-Firebase").stream().filter(l -> l.msg.startsWith("logEvent: fa_ad_rev_1 ")).count());
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
