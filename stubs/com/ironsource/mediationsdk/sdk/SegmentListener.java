// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): segment received. The
// stand-in stores this listener but never calls it.
package com.ironsource.mediationsdk.sdk;

public interface SegmentListener {
    void onSegmentReceived(String segment);
}
