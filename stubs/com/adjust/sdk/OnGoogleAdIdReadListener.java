// Stand-in for the Adjust SDK v5 (not the vendor's code): listener for the Google advertising id.
package com.adjust.sdk;

public interface OnGoogleAdIdReadListener {
    void onGoogleAdIdRead(String googleAdId);
}
