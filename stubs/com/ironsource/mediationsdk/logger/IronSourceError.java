// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): a load or show error. The
// stand-in never reports one.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
