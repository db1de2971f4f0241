// Stand-in for the Adjust SDK v5 (not the vendor's code): listener for the Adjust id.
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
