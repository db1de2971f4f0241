/*
 * Holds the 40 text slots and 10 numeric slots of one shared record and formats them into a single
 * colon-separated line. getString overwrites s39 and s40 with the build number and calendar day
 * before writing, so caller values there are replaced. Tag, parent, timestamp, 40 strings and 10
 * numbers give the same 53 fields that TrackerController.createSharedTracking produces.
 */
package com.ads.sdk.supplemental.track;

import android.app.Activity;

import com.ads.sdk.SdkManager;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.user.User;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TrackerShared
{
    /**
     * Slots are public and default to empty text or 0, so unset slots still hold their place in
     * the output.
     */
    public String parent = "", s1 = "", s2 = "",s3 = "",s4 = "", s5 = "",s6 = "",s7 = "",s8 = "",s9 = "",s10 = "",s11 = "",s12 = "",s13 = "",s14 = "";
    public String s15 = "", s16 = "", s17 = "",s18 = "",s19 = "",s20 = "", s21 = "",s22 = "",s23 = "",s24 = "",s25 = "",s26 = "",s27 = "",s28 = "", s29 = "", s30 = "", s31 = "", s32 = "", s33 = "";
    public String s34 = "", s35 = "", s36 = "", s37 = "", s38 = "", s39 = "", s40 = ""; // two spaces reserved for build and days number
    public double d1 = 0, d2 = 0, d3 = 0, d4 = 0, d5 = 0, d6 = 0, d7 = 0, d8 = 0, d9 = 0, d10 = 0;

    public String getString()
    {
        Activity activity = SdkManager.getInstance().appActivity;
        // With no app activity, the build slot stays empty instead of calling getBuildNumber.
        s39 =  activity != null ? ("" +  Util.getBuildNumber(activity)) : "";
        s40 = "" + User.getInstance().userData.calendarDay;

        final StringBuilder sb = new StringBuilder();
        // Each record starts with the "shared" tag, the parent code and the current timestamp.
        sb.append("shared").append(":"); sb.append(parent).append(":"); sb.append(Util.getCurrentTimeStamp()).append(":");
        sb.append(s1).append(":"); sb.append(s2).append(":"); sb.append(s3).append(":"); sb.append(s4).append(":");
        sb.append(s5).append(":"); sb.append(s6).append(":"); sb.append(s7).append(":"); sb.append(s8).append(":");
        sb.append(s9).append(":"); sb.append(s10).append(":"); sb.append(s11).append(":"); sb.append(s12).append(":");
        sb.append(s13).append(":"); sb.append(s14).append(":"); sb.append(s15).append(":"); sb.append(s16).append(":");
        sb.append(s17).append(":"); sb.append(s18).append(":"); sb.append(s19).append(":"); sb.append(s20).append(":");
        sb.append(s21).append(":"); sb.append(s22).append(":"); sb.append(s23).append(":"); sb.append(s24).append(":");
        sb.append(s25).append(":"); sb.append(s26).append(":"); sb.append(s27).append(":"); sb.append(s28).append(":");
        sb.append(s29).append(":"); sb.append(s30).append(":"); sb.append(s31).append(":"); sb.append(s32).append(":");
        sb.append(s33).append(":"); sb.append(s34).append(":"); sb.append(s35).append(":"); sb.append(s36).append(":");
        // A colon follows every text slot, including s40, because the numbers come next.
        sb.append(s37).append(":"); sb.append(s38).append(":"); sb.append(s39).append(":"); sb.append(s40).append(":");

        // Create DecimalFormat instance with Locale.US
        DecimalFormat decimalFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));

        // The 0.## pattern keeps at most two decimals and drops trailing zeros, and US symbols
        // force a dot on every device locale: 3.456 gives "3.46", 2.50 gives "2.5" and 0 gives
        // "0".
        sb.append(decimalFormat.format(d1)).append(":"); sb.append(decimalFormat.format(d2)).append(":"); sb.append(decimalFormat.format(d3)).append(":"); sb.append(decimalFormat.format(d4)).append(":");
        sb.append(decimalFormat.format(d5)).append(":"); sb.append(decimalFormat.format(d6)).append(":"); sb.append(decimalFormat.format(d7)).append(":"); sb.append(decimalFormat.format(d8)).append(":");
        // The last number gets no colon, so the line ends without a trailing separator.
        sb.append(decimalFormat.format(d9)).append(":"); sb.append(decimalFormat.format(d10));

        return sb.toString();
    }
}
