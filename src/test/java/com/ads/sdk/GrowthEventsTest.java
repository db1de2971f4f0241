/*
 * Drives a hosted game through level clears and two interstitials, then checks which events Adjust
 * recorded and which messages the Facebook and Firebase log tags captured. Levels are cleared only
 * after the tracking fractions arrive, and the test asserts nothing has fired after two clears. It
 * then clears the third level and shows two interstitials through showInterstitial, which polls
 * for availability before showing and closing each ad. Tokens are counted exactly, so a duplicate
 * firing fails, and the hashed country parameter is checked against the local sha256 helper.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustRecords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Growth events (and the Facebook feature events): once the runtimes arrive, the runtime-based, web2app, Facebook and
 * Firebase ad-revenue events fire as their thresholds are met (runtime_growth_events: 3 clears or
 * any ad revenue; fb_ad_rev_events: 2 interstitials; firebase_ad_rev_event1: event1_rev30 at 2).
 */
@RunWith(RobolectricTestRunner.class)
public class GrowthEventsTest {
    @Test
    public void growthEventsFireAtTheirRuntimeThresholds() throws Exception {
        GameHost host = new GameHost();
        host.start();
        // The clears wait for this callback so the thresholds are in place first; the extra second
        // lets its follow-up work settle.
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25));
        host.run(Duration.ofSeconds(1));
        // Each step string names a bridge method and then its arguments, here the level number and
        // 30.
        for (int level = 1; level <= 2; level++) host.step("puzzleLevel.PuzzleLevelBridge.onLevelComplete " + level + " 30");
        host.run(Duration.ofSeconds(1));
        // After two clears the threshold is not yet met, so the token must still be absent.
        assertTrue(!AdjustRecords.eventTokens().contains("lvl3ev"));
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelComplete 3 30");
        // The first interstitial brings ad revenue and the second completes the interstitial
        // count.
        showInterstitial(host);
        showInterstitial(host);

        List<String> tokens = AdjustRecords.eventTokens();
        // The token doubles as the failure message, so a failing count names the event.
        for (String token : new String[]{"lvl3ev", "adrev1", "w2alv3", "w2arv1"})
            assertEquals(token, 1, Collections.frequency(tokens, token));
        Map<String, String> web2app = AdjustRecords.partnerParameters("w2alv3");
        com.mirevik.common.supplemental.user.User user = com.mirevik.common.supplemental.user.User.INSTANCE;
        // The partner value is the SHA-256 hex of the lower-cased country code, not the code
        // itself.
        assertEquals(sha256(user.getCountryCode().toLowerCase()), web2app.get("country"));
        // The IP the IP worker stand-in answered with.
        assertTrue(web2app.get("fb_ipv6").matches("127\\.\\d+\\.\\d+\\.\\d+"));

        List<String> facebook = logs("StandIn-Facebook");
        List<String> firebase = logs("StandIn-Firebase");
        // The whole captured list is the failure message, so every logged event is shown when no
        // match is found.
        assertTrue(facebook.toString(), facebook.stream().anyMatch(m -> m.startsWith("logEvent: fb_level_3 ") && m.contains("gid=2004")));
        assertTrue(facebook.stream().anyMatch(m -> m.startsWith("logEvent: fb_ad_rev_1 ")));
        // Exactly one such impression is expected, even though two interstitials were shown.
        assertEquals(1, facebook.stream().filter(m -> m.startsWith("logEvent: AdImpression value=0.002 ")).count());
        assertTrue(firebase.stream().anyMatch(m -> m.startsWith("logEvent: fa_level_3 ")));
        assertTrue(firebase.stream().anyMatch(m -> m.startsWith("logEvent: fa_ad_rev_1 ")));
        assertEquals(1, firebase.stream().filter(m -> m.startsWith("logEvent: event1_rev30 ") && m.contains("value=0.002")).count());
    }

    private static void showInterstitial(GameHost host) throws Exception {
        // Polls up to 50 times at 200 ms each, so at most 10 s of run time, and stops as soon as
        // an ad is available.
        for (int i = 0; i < 50 && !(Boolean) GameHost.call("ads.Mediation.isInterstitialAdAvailable", Collections.emptyList()); i++)
            host.run(Duration.ofMillis(200));
        host.step("ads.Mediation.showInterstitialAd");
        // Two seconds lets the display and revenue callbacks run before the close.
        host.run(Duration.ofSeconds(2));
        host.step("close");
        host.run(Duration.ofSeconds(1));
    }

    private static List<String> logs(String tag) {
        // Keeps only each entry's message text, in the order the entries were logged for that tag.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String sha256(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        // A positive BigInteger drops leading zero bytes, so %064x pads back to 64 digits; a
        // digest starting 0x00 would otherwise print 62.
        return String.format("%064x", new BigInteger(1, digest));
    }
}
