// Stand-in for the AppLovin MAX SDK (not the vendor's code): the description of one loaded or
// shown ad that the listeners receive.
package com.applovin.mediation;

public class MaxAd {

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String networkName;
    private final String creativeId;
    private final String placement;
    private final double revenue;

    public MaxAd(String adUnitId, MaxAdFormat format, String networkName, String creativeId, String placement, double revenue) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.networkName = networkName;
        this.creativeId = creativeId;
        this.placement = placement;
        this.revenue = revenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return revenue;
    }
}
