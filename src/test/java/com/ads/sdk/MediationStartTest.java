package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.ads.Mediation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The mediation starts, creates this app's ad units from the static table, and each unit's load reaches its own type.
 * In test mode the GDPR geography is forced, so the consent form is shown; the debugger opens only in staging, not prod.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationStartTest {

    @Test
    public void sdkInitialisesAndEachAdUnitReportsAsItsOwnType() throws Exception {
        GameHost host = new GameHost();
        host.mediationConfig.put("test_mode", true);
        host.start();
        assertNotNull(host.waitFor("onSdkInitialised", 5));
        assertNotNull(host.waitFor("onAppOpenAdLoaded", 10));
        host.run(Duration.ofSeconds(1));
        assertEquals(new HashSet<>(Arrays.asList("interstitial_ad_1_max", "interstitial_ad_2_max", "interstitial_ad_3_max")),
                new HashSet<>(Mediation.getInstance().getMediationBridgeInstance().getItAdTypeAdUnitNames()));
        // One banner view loads; the interstitial, rewarded and app-open loads do not come back as banners.
        assertEquals(1, host.calls.stream().filter(c -> c.equals("onBannerAdLoaded()")).count());
        assertTrue(Mediation.getInstance().shouldShowGDPRConsentDialog());
        Mediation.getInstance().showGDPRConsentDialog();
        Mediation.getInstance().showMediationDebugger();
        assertTrue(appLovinLogged("showCmpForExistingUser"));
        assertFalse(appLovinLogged("showMediationDebugger"));
    }

    private static boolean appLovinLogged(String call) {
        return ShadowLog.getLogsForTag("StandIn-AppLovin").stream().anyMatch(l -> l.msg.startsWith(call));
    }
}
