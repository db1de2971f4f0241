/*
 * Sets the shared user's id and asks ExperimentManager to allocate a 30/30/40 experiment, checking
 * that buckets 1, 45 and 69 land in the first, second and third range.
 */
package com.ads.sdk.supplemental.experiment;

import static org.junit.Assert.assertEquals;

import com.ads.sdk.supplemental.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Allocation: bucket abs(first 4 bytes of sha256(userId|ts|name) as int) % 100, variants take contiguous ranges by weight. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentAllocationTest {
    @Test
    public void userBucketPicksTheVariantByWeight() {
        // The weights give the ranges 0–29, 30–59 and 60–99.
        Experiment exp = new Experiment("game_hint_config", "1", "20261201", new ArrayList<>(), List.of("30", "30", "40"), "1");
        assertEquals("0", allocate("user-a", exp)); // bucket 1
        assertEquals("1", allocate("user-g", exp)); // bucket 45
        assertEquals("2", allocate("user-e", exp)); // int -691814869: bucket 69
    }

    static String allocate(String userId, Experiment exp) {
        // Allocation reads the id from the User singleton, so it is set first, and it stays set
        // for later calls in the same run.
        User.getInstance().userData.userId = userId;
        return ExperimentManager.getInstance().allocateVariant(exp).chosenVariant;
    }
}
