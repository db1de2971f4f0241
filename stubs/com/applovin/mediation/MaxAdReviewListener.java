// Stand-in for the AppLovin MAX SDK (not the vendor's code): ad review event. The stand-in stores
// this listener but never calls it.
package com.applovin.mediation;

public interface MaxAdReviewListener {
    void onCreativeIdGenerated(String creativeId, MaxAd ad);
}
