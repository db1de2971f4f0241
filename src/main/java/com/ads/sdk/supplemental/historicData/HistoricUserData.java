/*
 * Holds one user's accumulated play, purchase and ad history as public mutable fields, all
 * starting at zero or empty, so a fresh instance can be used without null checks. The ad
 * impression map and the ad request list have the shapes that HistoricUtil converts to and from
 * JSON.
 */
package com.ads.sdk.supplemental.historicData;

import com.ads.sdk.supplemental.historicData.model.HistoricAdImpressionInfo;
import com.ads.sdk.supplemental.historicData.model.HistoricAdRequestInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoricUserData {
    public double lifeTimeRevenue = 0.0;
    public int numItAdPlacements = 0;
    public int numRvAdPlacements = 0;
    public List<Double> bannerCpm = new ArrayList<>();
    public List<Double> interstitialCpm = new ArrayList<>();
    public List<Double> rewardedCpm = new ArrayList<>();
    public List<Double> iapInDollars = new ArrayList<>();
    public List<Integer> puzzleLevelClearTimeInSeconds = new ArrayList<>();
    /**
     * Each of these maps groups its lists under a long key, and HashMap keeps no key order.
     */
    public HashMap<Long, List<Integer>> sessionTimeOnDay = new HashMap<>();
    public HashMap<Long, List<Integer>> gameActionForLBOnDay = new HashMap<>();
    public HashMap<Long, List<HistoricAdImpressionInfo>> adImpressionsData = new HashMap<>();
    public List<HistoricAdRequestInfo> adRequestsData = new ArrayList<>();

    public HistoricUserData() {
    }
}
