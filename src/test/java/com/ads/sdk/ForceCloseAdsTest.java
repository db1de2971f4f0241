package com.ads.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.ads.Mediation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import server.StandInServer;

/** A returning user (configs saved by an earlier session) gets the showing interstitial closed after fct seconds. */
@RunWith(RobolectricTestRunner.class)
public class ForceCloseAdsTest {

    /** Writes the runtimes and experiments an earlier session saved: force_close_ads on, variant 1. */
    static void seedSavedConfigs(String userExp) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "adsSDK");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        Files.copy(Paths.get("stubs/server/data/cdn.example/misc_web_server/runtimes/prod/0/appGuruz/2004/config.json"),
                new File(dir, "runtime_data.json").toPath());
        Files.write(new File(dir, "exp_data.json").toPath(),
                ("{\"version\":\"1\",\"userHardcodedExp\":\"\",\"userExp\":\"" + userExp + "\"}").getBytes());
    }

    @Test
    public void showingInterstitialIsClosedAfterForceCloseTime() throws Exception {
        seedSavedConfigs("force_close_ads:1:20261201::0_100:1:50:1=0_1_2:1");
        GameHost host = new GameHost();
        host.start();
        for (int i = 0; i < 40 && !Mediation.getInstance().isInterstitialAdAvailable(); i++) host.run(Duration.ofMillis(250));
        host.step("ads.Mediation.showInterstitialAd");
        assertNotNull(host.waitFor("onInterstitialAdDisplayed", 5));
        // fct for a non-payer's interstitial in the interstitial placement is 5 s; nobody closes the ad here.
        assertNotNull(host.waitFor("onInterstitialAdHidden", 9));
        host.step("pause");
        for (int i = 0; i < 25 && StandInServer.receivedTrackings().stream().noneMatch(t -> t.contains(":admon_force_close:force_close_ad_done:interstitial:interstitial@AppLovin:5:")); i++)
            host.run(Duration.ofMillis(200));
        assertTrue(StandInServer.receivedTrackings().stream().anyMatch(t -> t.contains(":admon_force_close:force_close_ad_done:interstitial:interstitial@AppLovin:5:")));
    }
}
