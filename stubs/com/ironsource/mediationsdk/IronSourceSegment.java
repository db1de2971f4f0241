// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): a user segment, only
// stored.
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSourceSegment {

    private final Map<String, String> custom = new HashMap<>();

    public void setCustom(String key, String value) {
        custom.put(key, value);
    }
}
