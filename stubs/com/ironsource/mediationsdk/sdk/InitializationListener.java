// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): init completion.
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
