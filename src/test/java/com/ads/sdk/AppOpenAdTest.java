/*
 * Starts the SDK through GameHost and drives the app-open ad through Mediation.
 */
package com.ads.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.ads.Mediation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app-open ad loads, shows and is hidden when the player closes it. */
@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {

    @Test
    public void appOpenAdLoadsShowsAndHides() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onAppOpenAdLoaded", 10));
        assertTrue(Mediation.getInstance().isAppOpenAdAvailable());
        assertTrue(Mediation.getInstance().showAppOpenAd());
        assertNotNull(host.waitFor("onAppOpenAdDisplayed", 5));
        // Finishes the ad Activity that GameHost.run built from the Intent the SDK started, and
        // that finish is what brings the hidden callback.
        host.step("close");
        assertNotNull(host.waitFor("onAppOpenAdHidden", 5));
    }
}
