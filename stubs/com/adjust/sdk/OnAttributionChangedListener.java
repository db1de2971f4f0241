// Stand-in for the Adjust SDK v5 (not the vendor's code): listener for attribution.
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
