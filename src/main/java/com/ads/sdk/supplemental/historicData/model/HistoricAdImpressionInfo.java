/*
 * Plain record for one ad impression; every field defaults to an empty string or zero.
 */
package com.ads.sdk.supplemental.historicData.model;

public class HistoricAdImpressionInfo {
    public String aT = "";
    public String aP = "";
    public double cpm = 0;
    public double mult = 0;
    public String source = "";

    public HistoricAdImpressionInfo() {
    }
}
