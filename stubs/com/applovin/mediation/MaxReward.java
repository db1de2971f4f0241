// Stand-in for the AppLovin MAX SDK (not the vendor's code): the reward handed to
// onUserRewarded. The code reads nothing from it.
package com.applovin.mediation;

public class MaxReward {
}
