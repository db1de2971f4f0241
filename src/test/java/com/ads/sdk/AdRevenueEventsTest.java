package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustRecords;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.ads.Mediation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import server.StandInServer;

/**
 * J13: one paid interstitial impression, once the configs are in: the game's revenue callback, Adjust ad revenue and
 * placement event, the ARO Firebase events to the game, the runtime-based and web2app Adjust events, admon_ilrd.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRevenueEventsTest {

    @Test
    public void paidImpressionFiresTheRevenueEvents() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25));
        host.run(Duration.ofSeconds(1));
        assertTrue(Mediation.getInstance().showInterstitialAd());
        assertEquals("onAdRevenueReceived[interstitial, appLovin, AppLovin, INTER, YOUR_AD_UNIT_ID_INTERSTITIAL_1, 0.001, USD, "
                        + "US:AppLovin:YOUR_AD_UNIT_ID_INTERSTITIAL_1:INTER:interstitial_ad_1_max:standin-creative-2, 0.0.0-stand-in]",
                host.waitFor("onAdRevenueReceived", 5));
        host.run(Duration.ofSeconds(1));
        assertTrue(host.calls.contains("sendFirebaseEvent[event1_rev1, 0.001]"));
        assertTrue(host.calls.contains("sendFirebaseEvent[event2_rev1, 0.001]"));

        Field revenues = Class.forName("com.adjust.sdk.Adjust").getDeclaredField("trackedAdRevenues");
        revenues.setAccessible(true);
        assertEquals(1, ((List<?>) revenues.get(null)).size());
        List<String> tokens = AdjustRecords.eventTokens();
        assertTrue(tokens.contains(AdjustConstants.getBaseEventTokenForApp("interstitial_ad_placement")));
        assertTrue(tokens.contains("adrev1"));
        assertTrue(tokens.contains("w2arv1"));

        host.step("pause");
        for (int i = 0; i < 25 && StandInServer.receivedTrackings().stream().noneMatch(t -> t.contains(":admon_ilrd:interstitial:")); i++)
            host.run(Duration.ofMillis(200));
        assertTrue(StandInServer.receivedTrackings().stream().anyMatch(t -> t.contains(":admon_ilrd:interstitial:interstitial@1.000000@interstitial_ad_1_max@AppLovin@")));
    }
}
