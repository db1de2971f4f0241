/*
 * Waits up to ten seconds (40 tries of 250 ms) for a rewarded ad, shows it, has the host close it,
 * and expects the hidden callback to report true.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.ads.Mediation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A rewarded video is shown and closed by the player: displayed, then hidden with the reward. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoAdTest {

    @Test
    public void rewardedVideoShowsAndIsHiddenRewarded() throws Exception {
        GameHost host = new GameHost();
        host.start();
        // The loop ends early once an ad is available; if none comes, showRewardedVideoAd is still
        // called and the next assertion fails.
        for (int i = 0; i < 40 && !Mediation.getInstance().isRewardedVideoAdAvailable(); i++) host.run(Duration.ofMillis(250));
        assertTrue(Mediation.getInstance().showRewardedVideoAd());
        assertNotNull(host.waitFor("onVideoAdDisplayed", 5));
        host.step("close");
        assertEquals("onVideoAdHidden[true]", host.waitFor("onVideoAdHidden", 5));
    }
}
