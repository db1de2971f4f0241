package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustRecords;
import com.ads.sdk.supplemental.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import server.StandInServer;

/**
 * IAP verification with the Adjust stand-in set (by this test alone) to answer verified: both payer flags are set
 * and the purchase reaches lifetime revenue, which fires this app's day-2 cohort LTV events.
 */
@RunWith(RobolectricTestRunner.class)
public class IapVerifiedPurchaseTest {
    @Test
    public void verifiedPurchaseMakesThePlayerAPayer() throws Exception {
        AdjustRecords.answerPurchaseVerificationWith("success");
        GameHost host = new GameHost();
        host.start();
        // The game buys after the SDK's init, whose start-up retry of a pending purchase has run by then.
        assertNotNull(host.waitFor("onMireVikSDKInitialized", 30));
        host.step("iap.IapBridge.submitIapForVerification 1.99 USD coins_pack token-9 order-9 1.99 USD");
        host.run(Duration.ofSeconds(2));
        host.step("pause");
        host.run(Duration.ofSeconds(3));

        assertTrue(User.getInstance().userData.isPayer);
        assertTrue(com.mirevik.common.supplemental.user.User.INSTANCE.isPayer());
        // 1.99 USD passes all four D2 LTV thresholds on install day.
        assertTrue(AdjustRecords.eventTokens().containsAll(Arrays.asList("wi3hli", "pyeftu", "w6nrmp", "yynw5n")));

        List<String> records = StandInServer.receivedTrackings().stream()
                .filter(r -> r.contains(":purchase_verification:"))
                .collect(Collectors.toList());
        assertEquals(1, records.size());
        String[] f = records.get(0).split(":", -1);
        assertEquals("success", f[4]);
        assertEquals("token-9", f[9]);
        assertEquals("1", f[13]);
    }
}
