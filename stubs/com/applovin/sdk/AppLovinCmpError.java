// Stand-in for the AppLovin MAX SDK (not the vendor's code): a consent flow error. The stand-in
// never reports one.
package com.applovin.sdk;

public interface AppLovinCmpError {
    String getMessage();
}
