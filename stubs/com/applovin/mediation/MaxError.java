// Stand-in for the AppLovin MAX SDK (not the vendor's code): a load or display error. The
// stand-in never reports one.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
