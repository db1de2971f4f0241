// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): impression-level revenue.
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionSuccess(ImpressionData impressionData);
}
