/*
 * Finds the banner as the last child of the game's android.R.id.content view and checks its
 * layout. It then shows and hides the banner through Mediation, letting the looper run 300 ms
 * before each visibility check so the change has been applied on the main looper.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ads.sdk.ads.Mediation;
import com.applovin.mediation.ads.MaxAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The banner is a MaxAdView at the bottom of the game's content, shown (its impression paid) and hidden on request. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    @Test
    public void bannerIsShownAndHiddenAtTheBottom() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onBannerAdLoaded", 10));
        ViewGroup content = host.game.findViewById(android.R.id.content);
        // The cast fails unless the last content child is a MaxAdView, so this line also checks
        // that the banner was added last.
        MaxAdView banner = (MaxAdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // Once loaded but before it is shown, the banner stays GONE.
        assertEquals(View.GONE, banner.getVisibility());

        assertTrue(Mediation.getInstance().showBannerAd());
        host.run(Duration.ofMillis(300));
        // The revenue check comes after the visibility check, because the impression is paid only
        // once the banner is visible.
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's impression is paid once it is on screen.
        assertTrue(host.waitFor("onAdRevenueReceived", 2).startsWith("onAdRevenueReceived[banner, appLovin, AppLovin, BANNER, YOUR_AD_UNIT_ID_BANNER_1, "));
        assertTrue(Mediation.getInstance().hideBannerAd());
        host.run(Duration.ofMillis(300));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
