/*
 * Runs one interstitial through GameHost and checks every place its revenue shows up. The
 * tracking-fractions callback marks the configs as downloaded, and the ad is then shown through
 * Mediation. GameHost's recorded calls, AdjustRecords and StandInServer are checked in that order.
 * Server records are only checked after onPause, because the pause is what uploads them.
 */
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

import java.time.Duration;
import java.util.List;

import server.StandInServer;

/**
 * One paid interstitial impression, once the configs are in: the game's revenue callback, Adjust ad revenue and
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
        // Calling Mediation directly instead of through a script step lets the test assert the
        // boolean result.
        assertTrue(Mediation.getInstance().showInterstitialAd());
        String revenue = host.waitFor("onAdRevenueReceived", 5);
        // Only a prefix is compared, because the placement string goes on past the ad unit name.
        assertTrue(revenue, revenue.startsWith("onAdRevenueReceived[interstitial, appLovin, AppLovin, INTER, YOUR_AD_UNIT_ID_INTERSTITIAL_1, 0.001, USD, "
                + "US:AppLovin:YOUR_AD_UNIT_ID_INTERSTITIAL_1:INTER:interstitial_ad_1_max:"));
        // One more second of looper time gives the Firebase events that follow the revenue
        // callback time to reach calls.
        host.run(Duration.ofSeconds(1));
        assertTrue(host.calls.contains("sendFirebaseEvent[event1_rev1, 0.001]"));
        assertTrue(host.calls.contains("sendFirebaseEvent[event2_rev1, 0.001]"));

        // Exactly one ad revenue reaches Adjust for the single impression.
        assertEquals(1, AdjustRecords.adRevenueCount());
        List<String> tokens = AdjustRecords.eventTokens();
        assertTrue(tokens.contains(AdjustConstants.getBaseEventTokenForApp("interstitial_ad_placement")));
        assertTrue(tokens.contains("adrev1"));
        assertTrue(tokens.contains("w2arv1"));

        host.step("pause");
        // Polls for up to 25 x 200 ms = 5 s, because the records sent after the pause arrive some
        // time later.
        for (int i = 0; i < 25 && StandInServer.receivedTrackings().stream().noneMatch(t -> t.contains(":admon_ilrd:interstitial:")); i++)
            host.run(Duration.ofMillis(200));
        // The 0.001 revenue appears here as 1.000000, which is 0.001 x 1000, followed by the ad
        // unit name and the network.
        assertTrue(StandInServer.receivedTrackings().stream().anyMatch(t -> t.contains(":admon_ilrd:interstitial:interstitial@1.000000@interstitial_ad_1_max@AppLovin@")));
    }
}
