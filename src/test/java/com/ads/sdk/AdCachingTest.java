package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.model.MediationAdUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import server.StandInServer;

/**
 * A returning user with 12 interstitial impressions in history (CPM 2.0 on the two days before), saved configs,
 * the saved ads A/B config and ads_ab_infra_it variant 1: the interstitial loads carry the floor avg CPM x 0.9 = 1.80
 * (the stand-in pays floor / 1000), a cheap loaded ad is destroyed and reloaded on an interstitial close, and
 * ad_caching_status is tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCachingTest {

    @Test
    public void floorsArePassedToLoadsCheapAdIsDestroyedAndStatusIsTracked() throws Exception {
        ForceCloseAdsTest.seedSavedConfigs("ads_ab_infra_it:1:20261201::0_100:1:50:1=0_1_2:1");
        String day = "[{\"aT\":\"interstitial\",\"aP\":\"interstitial\",\"cpm\":2.0,\"mult\":1.0}]";
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "adsSDK/historic_ad_user_data.json").toPath(),
                ("{\"nItaP\":12,\"adImpressionsData\":{\"-2\":" + day + ",\"-1\":" + day + "}}").getBytes());
        File cgsdk = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "cgsdk");
        cgsdk.mkdirs();
        Files.copy(Paths.get("stubs/server/data/www.game-config.example/misc_web_server/ads/prod/0/appGuruz/2004/ads.json"),
                new File(cgsdk, "ads_ab_config.json").toPath());
        // The shared runtime destroys only from load bucket 3 on, which 3 "adc" units never reach after a close;
        // here one cheap ad is destroyed from bucket 1 on.
        Path runtime = new File(cgsdk.getParentFile(), "adsSDK/runtime_data.json").toPath();
        Files.write(runtime, new String(Files.readAllBytes(runtime)).replace("\"ad_destroy_n\": \"0_0_0_1_2\"", "\"ad_destroy_n\": \"0_1_1_1_2\"").getBytes());
        GameHost host = new GameHost();
        host.start();
        // The second unit is created 15 s after the first; its floor is min(2.0 x 0.9, best loaded 1.80 x 0.9) = 1.62.
        MediationBridge bridge = Mediation.getInstance().getMediationBridgeInstance();
        for (int i = 0; i < 100 && bridge.getNumAdsLoadedForItAdType() < 2; i++) host.run(Duration.ofMillis(250));
        MediationAdUnit cheap = bridge.getItAdTypeAdUnits().stream().filter(u -> u.getAdUnitId().equals("stub_it_adc_v1_2")).findFirst().get();
        assertTrue(bridge.isItAdTypeLoaded(cheap));
        host.step("ads.Mediation.showInterstitialAd");
        String revenue = host.waitFor("onAdRevenueReceived", 5);
        assertNotNull(revenue);
        // Under ad caching the interstitial units come from the A/B config's "adc" list.
        assertEquals("stub_it_adc_v1_1", revenue.split(", ")[4]);
        assertEquals("0.0018", revenue.split(", ")[5]);
        host.step("close");
        assertNotNull(host.waitFor("onInterstitialAdHidden", 5));
        // On the close the one loaded ad (1.62 < it_dest_mult 1.0 x avg CPM 2.0) is destroyed and its unit reloaded.
        assertFalse(bridge.isItAdTypeLoaded(cheap));
        for (int i = 0; i < 20 && !bridge.isItAdTypeLoaded(cheap); i++) host.run(Duration.ofMillis(250));
        assertTrue(bridge.isItAdTypeLoaded(cheap));
        assertEquals(2, ShadowLog.getLogsForTag("StandIn-AppLovin").stream().filter(l -> l.msg.equals("loadAd: INTER stub_it_adc_v1_2")).count());
        // The ticker's first tick (10 s in, before the show) ran the periodic update that tracks the status; pausing uploads it.
        host.step("pause");
        for (int i = 0; i < 25 && StandInServer.receivedTrackings().stream().noneMatch(t -> t.contains(":ad_caching:ad_caching_status:1:true_false:")); i++)
            host.run(Duration.ofMillis(200));
        assertTrue(StandInServer.receivedTrackings().stream().anyMatch(t -> t.contains(":ad_caching:ad_caching_status:1:true_false:")));
    }
}
