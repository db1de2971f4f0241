// Stand-in for the Adjust SDK v5 (not the vendor's code): listener for purchase verification result.
package com.adjust.sdk;

public interface OnPurchaseVerificationFinishedListener {
    void onVerificationFinished(AdjustPurchaseVerificationResult result);
}
