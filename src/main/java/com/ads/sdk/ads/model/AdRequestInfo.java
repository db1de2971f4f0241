/*
 * Mutable holder of four public request fields, defaulting to empty, zero and false.
 */
package com.ads.sdk.ads.model;

public class AdRequestInfo {
    public String aT = "";
    public int loadBucket = 0;
    public double floor = 0;
    public boolean success = false;

    public AdRequestInfo() {
    }
}
