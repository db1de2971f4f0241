package com.ads.sdk.supplemental.track;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules the tracking upload rests on: the shared record layout and the reply's sent count. */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {
    @Test
    public void sharedRecordHas40StatsAnd10ValuesEvenWhenTheLastStatsAreEmpty() {
        // An experiment record whose on_flag is missing ends in an empty field.
        String[] f = TrackerController.getInstance().createSharedTracking("experiment", "exp:1:-1:1::1:", "").split(":", -1);
        assertEquals(3 + 40 + 10, f.length);
        assertEquals(Arrays.asList("exp", "1", "-1", "1", "", "1", "", ""), Arrays.asList(f).subList(3, 11));
        assertEquals("0", f[43]);
    }

    @Test
    public void replyRemovesOnlyTheEntriesItCounted() {
        Tracker tracker = new Tracker();
        tracker.trackings.addAll(List.of("a", "b", "c", "d", "e"));
        tracker.cleanSyncedTrackings(2); // "d" and "e" arrived after the batch was sent
        assertEquals(List.of("c", "d", "e"), tracker.trackings);
        tracker.cleanSyncedTrackings(0); // a reply that counted nothing sent
        assertEquals(List.of("c", "d", "e"), tracker.trackings);
    }
}
