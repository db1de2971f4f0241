/*
 * Seeds the cgsdk_misc preferences with a pending purchase whose iapAttemptFired is already true,
 * then starts the host and pauses it. The test then checks that no attempt token fired, that the
 * pending entry was cleared, and that exactly one purchase_verification record reached
 * StandInServer.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adjust.sdk.AdjustRecords;
import com.mirevik.common.supplemental.diskIO.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import server.StandInServer;

/**
 * A purchase still waiting for its answer when the game was closed is verified again once
 * Adjust starts, without a second attempt event, and reported as a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class IapPendingRetryTest {
    @Test
    public void pendingPurchaseIsRetriedAtStart() throws Exception {
        // commit writes synchronously, so the entry is stored before the host starts and looks for
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("cgsdk_misc", 0).edit().putString("cgsdk_iap_pending",
                "{\"storeIdentifier\":\"token-7\",\"productId\":\"gems_pack\",\"revenue\":2.99,\"currency\":\"USD\","
                        + "\"iapAttemptFired\":true,\"orderId\":\"order-7\",\"localPrice\":2.99,\"localCurrencyCode\":\"USD\"}").commit();
        GameHost host = new GameHost();
        host.start();
        host.run(Duration.ofSeconds(2));
        host.step("pause");
        host.run(Duration.ofSeconds(3));

        // The saved entry already marks the attempt as fired, so the retry must not record it
        // again.
        assertFalse(AdjustRecords.eventTokens().contains("seqbcg"));
        // An empty string is how the cleared pending entry reads back.
        assertEquals("", PrefManager.INSTANCE.getCgsdk_iap_pending());
        List<String> records = StandInServer.receivedTrackings().stream()
                .filter(r -> r.contains(":purchase_verification:")).collect(Collectors.toList());
        assertEquals(1, records.size());
        // A limit of -1 keeps trailing empty fields so the indexes hold; field sN sits at index
        // N+2, so s2 is f[4], s7 is f[9] and s10 is f[12].
        String[] f = records.get(0).split(":", -1);
        // s2 status, s7 token, s10 retry
        assertEquals("not_verified", f[4]);
        assertEquals("token-7", f[9]);
        assertEquals("1", f[12]);
    }
}
