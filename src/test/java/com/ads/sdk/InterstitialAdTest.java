/*
 * Waits for the tracking fractions, polls Mediation directly until an interstitial is ready, then
 * shows it and checks the display and revenue callbacks before closing it. It then verifies the
 * closed ad_view row in historic.db and, after a pause, the ad_funnel view and close records at
 * StandInServer.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ads.sdk.ads.Mediation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.StandInServer;

/** Once the configs are in, an interstitial is shown and closed: displayed, revenue, hidden, the ad_funnel records and the historic ad_view row. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    @Test
    public void interstitialShowsAndClosesWithFunnelAndHistory() throws Exception {
        GameHost host = new GameHost();
        host.start();
        // The ad_funnel records are sampled by the runtime sdk_tracking_fractions, so the configs come first.
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25));
        // Polls up to 40 times at 250 ms each, so at most 10 s, and the next line fails if no ad
        // became available.
        for (int i = 0; i < 40 && !Mediation.getInstance().isInterstitialAdAvailable(); i++) host.run(Duration.ofMillis(250));
        assertTrue(Mediation.getInstance().isInterstitialAdAvailable());
        // A false return means the show did not start.
        assertTrue(Mediation.getInstance().showInterstitialAd());
        assertNotNull(host.waitFor("onInterstitialAdDisplayed", 5));
        // The revenue callback's leading arguments name the placement, network and ad format; the
        // later arguments vary, so only the prefix is compared.
        assertTrue(host.waitFor("onAdRevenueReceived", 5).startsWith("onAdRevenueReceived[interstitial, appLovin, AppLovin, INTER, "));
        host.step("close");
        assertNotNull(host.waitFor("onInterstitialAdHidden", 5));
        host.run(Duration.ofSeconds(1));

        // close_tl IS NOT NULL keeps only rows whose close was recorded, so the match proves both
        // the view and the close were stored.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.game.getDatabasePath("historic.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT ad_unit_name FROM ad_view WHERE ad_placement = ? AND close_tl IS NOT NULL", new String[]{"interstitial"})) {
            assertTrue(c.moveToFirst());
            assertEquals("interstitial_ad_1_max", c.getString(0));
        }
        host.step("pause");
        // Polls up to 25 times at 200 ms each until the close record arrives; the view record is
        // then checked with no further wait.
        for (int i = 0; i < 25 && StandInServer.receivedTrackings().stream().noneMatch(t -> t.contains(":ad_funnel:ad_close:interstitial:")); i++)
            host.run(Duration.ofMillis(200));
        assertTrue(StandInServer.receivedTrackings().stream().anyMatch(t -> t.contains(":ad_funnel:ad_view:interstitial:")));
        assertTrue(StandInServer.receivedTrackings().stream().anyMatch(t -> t.contains(":ad_funnel:ad_close:interstitial:")));
    }
}
