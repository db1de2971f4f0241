/*
 * Plain record for one ad request; floor and success start as empty lists that parsing appends to.
 */
package com.ads.sdk.supplemental.historicData.model;

import java.util.ArrayList;
import java.util.List;

public class HistoricAdRequestInfo {
    public String aT = "";
    public int loadBucket = 0;
    public List<Double> floor = new ArrayList<>();
    public List<Boolean> success = new ArrayList<>();

    public HistoricAdRequestInfo() {
    }
}
