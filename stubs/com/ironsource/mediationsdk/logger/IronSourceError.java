// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): a load or show error. The
// stand-in never reports one.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

    private final String errorMessage;

    public IronSourceError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
