package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustRecords;
import com.ads.sdk.supplemental.user.User;
import com.mirevik.common.supplemental.diskIO.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import server.StandInServer;

/**
 * A purchase goes to Adjust verification (the stand-in answers not verified); bad ones (not
 * USD, no token, no local price or currency) are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class IapVerificationTest {
    @Test
    public void purchaseIsVerifiedThroughAdjustAndBadPurchasesAreRefused() throws Exception {
        GameHost host = new GameHost();
        host.start();
        // The game buys after the SDK's init, whose start-up retry of a pending purchase has run by then.
        assertNotNull(host.waitFor("onMireVikSDKInitialized", 30));
        host.step("iap.IapBridge.submitIapForVerification 4.99 USD coins_pack token-1 order-1 4.99 USD");
        host.run(Duration.ofSeconds(2));
        host.step("iap.IapBridge.submitIapForVerification 4.99 EUR coins_pack token-2 order-2 4.99 EUR");
        host.step("iap.IapBridge.submitIapForVerification 4.99 USD coins_pack \"\" order-3 4.99 USD");
        host.step("iap.IapBridge.submitIapForVerification 4.99 USD coins_pack token-4 order-4 0 USD");
        host.step("iap.IapBridge.submitIapForVerification 4.99 USD coins_pack token-5 order-5 4.99 \"\"");
        host.run(Duration.ofSeconds(2));
        host.step("pause");
        host.run(Duration.ofSeconds(3));

        // One attempt event (this app's "iap_attempt" token), for the good purchase only.
        assertEquals(1, Collections.frequency(AdjustRecords.eventTokens(), "seqbcg"));
        Map<String, String> attempt = AdjustRecords.partnerParameters("seqbcg");
        assertEquals("token-1", attempt.get("storeIdentifier"));
        assertEquals("4.990000", attempt.get("revenue"));
        // Not verified: nobody becomes a payer.
        assertFalse(User.getInstance().userData.isPayer);
        assertFalse(com.mirevik.common.supplemental.user.User.INSTANCE.isPayer());
        // The pending entry is cleared once the answer came.
        assertEquals("", PrefManager.INSTANCE.getCgsdk_iap_pending());

        List<String> records = StandInServer.receivedTrackings().stream()
                .filter(r -> r.startsWith("shared:feature:") && r.contains(":purchase_verification:"))
                .collect(Collectors.toList());
        assertEquals(1, records.size());
        String[] f = records.get(0).split(":", -1);
        // s2 status, s4 product, s5 revenue, s6 currency, s7 token, s11 passed
        assertEquals("not_verified", f[4]);
        assertEquals("coins_pack", f[6]);
        assertEquals("token-1", f[9]);
        assertEquals("0", f[13]);
        assertTrue(records.get(0).contains(":order-1:4.99:USD:"));
    }
}
