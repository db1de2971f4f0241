package com.ads.sdk;

import static org.junit.Assert.assertEquals;

import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;

import org.junit.Test;

import java.util.HashSet;
import java.util.Map;

/** The static ad unit table: the SDK routes every callback by ad unit id, so this app's ids must all differ. */
public class AdUnitTableTest {

    @Test
    public void thisAppsAdUnitIdsAreDistinct() {
        Map<String, String> units = ApplovinAdUnits.ApplovinAdUnitsMap.get("com.dravorio.merge.games");
        assertEquals(9, units.size());
        assertEquals(units.size(), new HashSet<>(units.values()).size());
    }
}
