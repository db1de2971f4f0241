// Stand-in for the AppLovin MAX SDK (not the vendor's code): values shared by the stand-in ad
// objects (load delay, network name, revenue from the floor the code passes).
package com.applovin.mediation.ads;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class StandInAds {

    static final String TAG = "StandIn-AppLovin";
    static final long LOAD_DELAY_MS = 1000;
    static final String NETWORK_NAME = "AppLovin";
    /** The extra parameter under which the code passes its CPM floor, e.g. "1.50". */
    static final String FLOOR_KEY = "jC7Fp";
    static final double DEFAULT_REVENUE = 0.001;

    private static final AtomicInteger creativeCounter = new AtomicInteger();

    private StandInAds() {
    }

    /**
     * Revenue per impression: the floor (a CPM) divided by 1000 when a positive floor was given,
     * else a small default.
     */
    static double revenueFromFloor(String floor) {
        if (floor != null) {
            try {
                double cpm = Double.parseDouble(floor);
                if (cpm > 0)
                    return cpm / 1000.0;
            } catch (NumberFormatException ignored) {
            }
        }
        return DEFAULT_REVENUE;
    }

    static String nextCreativeId() {
        return String.format(Locale.US, "standin-creative-%d", creativeCounter.incrementAndGet());
    }
}
