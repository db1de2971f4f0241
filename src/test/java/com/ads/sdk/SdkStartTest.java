/*
 * Starts a fresh install in a UTC+05:30 zone and checks each of the 11 "|"-separated init fields
 * against the user record and recomputed variants, then checks the tracking fractions message and
 * that each callback arrives exactly once.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.supplemental.user.User;
import com.ads.sdk.supplemental.user.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.TimeZone;

/** The SDK start hands the game its 11-field init payload, then the fresh-install tracking fractions. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Test
    public void freshInstallGetsInitPayloadThenTrackingFractionsOnce() throws Exception {
        // The zone must be set before start so that field 7 reads 19800, which is 5.5 × 3600.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // the player's device at UTC+05:30
        GameHost host = new GameHost();
        host.start();

        // A limit of -1 keeps trailing empty strings, so empty fields still count toward the 11.
        String[] f = arg(host.waitFor("onMireVikSDKInitialized", 10)).split("\\|", -1);
        UserData user = User.getInstance().userData;
        assertEquals(11, f.length);
        assertEquals("2004", f[0]);
        assertEquals("0", f[1]);
        assertEquals(user.userId, f[2]);
        assertEquals("appGuruz", f[3]);
        assertEquals("97", f[4]);
        assertEquals(user.countryCode, f[5]);
        assertEquals("0", f[6]); // days since install
        assertEquals("19800", f[7]); // UTC offset in seconds
        assertEquals("" + user.trackingFraction, f[8]);
        assertTrue(user.trackingFraction >= 1 && user.trackingFraction <= 100);
        assertEquals("", f[9]); // runtimes are not downloaded yet on a fresh install
        assertEquals(hardcodedVariants(user.userId), f[10]);

        String fractions = host.waitFor("onGameTrackingFractionsReceived", 25);
        // The payload is the user's tracking fraction, then "|", then the flattened
        // game_tracking_fractions runtime.
        assertEquals(user.trackingFraction + "|level_start=100:level_complete=100", arg(fractions));
        // Two more seconds of running give any repeated callback time to show up in the counts.
        host.run(Duration.ofSeconds(2));
        assertEquals(1, host.calls.stream().filter(c -> c.startsWith("onMireVikSDKInitialized[")).count());
        assertEquals(1, host.calls.stream().filter(c -> c.startsWith("onGameTrackingFractionsReceived[")).count());
    }

    /** The variant of each of the game's hard-coded experiments: bucket sha256(userId|0000000000|name) % 100 over the weights. */
    static String hardcodedVariants(String userId) throws Exception {
        StringBuilder out = new StringBuilder();
        // Experiments are ";"-separated, and each is a ":"-separated name, a second part unused
        // here, and "_"-joined weights.
        String spec = new JSONObject(GameHost.GAME_CONFIG).getString("hardcoded_experiments");
        for (String exp : spec.split(";")) {
            String[] p = exp.split(":");
            byte[] h = MessageDigest.getInstance("SHA-256").digest((userId + "|0000000000|" + p[0]).getBytes(StandardCharsets.UTF_8));
            // The first four digest bytes form an unsigned big-endian value in a long, so the
            // remainder is never negative; for example, bytes 00 00 01 45 give 325, which is
            // bucket 25.
            long bucket = (((h[0] & 0xFFL) << 24) | ((h[1] & 0xFF) << 16) | ((h[2] & 0xFF) << 8) | (h[3] & 0xFF)) % 100;
            int variant = 0;
            // Weights are subtracted until the bucket goes negative: with 30_30_40, bucket 25
            // gives -5, which is variant 0, and bucket 65 gives 35, then 5, then -35, which is
            // variant 2. A bucket past the weight total yields the weight count.
            for (String w : p[2].split("_")) {
                bucket -= Integer.parseInt(w);
                if (bucket < 0) break;
                variant++;
            }
            out.append(out.length() > 0 ? ";" : "").append(p[0]).append(':').append(variant);
        }
        return out.toString();
    }

    /**
     * Takes the text between the first "[" and the final character, so "onVideoAdHidden[true]"
     * gives "true"; it assumes the call ends with "]".
     */
    static String arg(String call) {
        return call.substring(call.indexOf('[') + 1, call.length() - 1);
    }
}
