/*
 * Reads catalog items by reflection through GameHost.call, which invokes getCatalogItem on
 * ContentCatalog's getInstance() after GameHost.convert turns each word into the parameter's type.
 * The test polls until the avatars item is non-empty. It then checks a present item, a missing
 * index and a missing key. Finally it pauses so the catalog_item records are uploaded to
 * StandInServer.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import server.StandInServer;

/**
 * Once catalog.json arrives, an item is its fields as k=v@k=v; a missing key or index gives "".
 * Each look-up is tracked as `catalog_item`.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentCatalogTest {
    @Test
    public void catalogItemsOnceDownloaded() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25));
        String owl = item("avatars", 1);
        // Polls for up to 50 x 200 ms = 10 s, because catalog.json can still be arriving after the
        // tracking-fractions callback.
        for (int i = 0; i < 50 && owl.isEmpty(); i++, owl = item("avatars", 1)) host.run(Duration.ofMillis(200));
        assertEquals("id=av_owl@name=Owl@price=250@premium=true", owl);
        assertEquals("id=bst_shuffle@count=3@label=Shuffle", item("boosters", 0));
        assertEquals("", item("boosters", 1));
        assertEquals("", item("missing_key", 0));

        host.step("pause");
        host.run(Duration.ofSeconds(2));
        String received = String.join("\n", StandInServer.receivedTrackings());
        assertTrue(received, received.contains(":catalog_item:avatars:1:true:1:true:2:id=av_owl@name=Owl@price=250@premium=true:"));
        // A missing key is still tracked, with false flags and empty item fields.
        assertTrue(received, received.contains(":catalog_item:missing_key:0:false:1:false:::"));
    }

    private static String item(String key, int index) throws Exception {
        // The index is passed as the word "" + index, the same form a script line would give.
        return (String) GameHost.call("impl.content.ContentCatalog.getCatalogItem", Arrays.asList(key, "" + index));
    }
}
