// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): what the ad events say
// about the ad.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {

    private final String adUnit;
    private final String adNetwork;
    private final String segmentName;
    private final Double revenue;

    public AdInfo(String adUnit, String adNetwork, String segmentName, Double revenue) {
        this.adUnit = adUnit;
        this.adNetwork = adNetwork;
        this.segmentName = segmentName;
        this.revenue = revenue;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public Double getRevenue() {
        return revenue;
    }
}
