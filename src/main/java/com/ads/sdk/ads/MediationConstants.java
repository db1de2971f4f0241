/*
 * String action codes for ad close, destroy, load and view failure, and session start. None of the
 * other classes here refers to them.
 */
package com.ads.sdk.ads;

public class MediationConstants {

    public static final String ActionCallAdClose = "ad_close";
    public static final String ActionCallAdDestroy = "ad_destroy";
    public static final String ActionCallAdLoadFail = "ad_load_fail";
    public static final String ActionCallAdViewFail = "ad_view_fail";
    public static final String ActionCallSessionStart = "session_start";
}
