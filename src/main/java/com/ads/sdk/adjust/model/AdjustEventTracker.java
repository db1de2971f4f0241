/*
 * Sends Adjust events and ad revenue, each tagged with the same five partner parameters: the user
 * id from the ads-SDK User singleton, the game id, a fixed "cli" of "0", the app build number and
 * the company name. setActivity must be called first: triggerEvent, triggerCustomEvent,
 * triggerDauEvent and triggerWeb2AppEvent do nothing while the stored activity is null, while
 * trackAdRevenue and fireAdjustEvent run anyway and pass that activity to Util.getBuildNumber.
 * triggerEvent alone remembers what it has sent, in SharedPreferences. Each tracking method
 * catches any exception and logs it, so a failure drops that event and never reaches the caller.
 */
package com.ads.sdk.adjust.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.user.User;

import java.util.Map;

public class AdjustEventTracker {
    /**
     * Null until setActivity is called. It is used to open SharedPreferences and to read the build
     * number.
     */
    private Activity activity = null;

    public void setActivity(Activity currActivity){
        activity = currActivity;
    }

    /**
     * Sends each token at most once per user. The flag is stored under the token and user id
     * joined by an underscore, so token "abc1" for user "42" is stored as "abc1_42". A different
     * user id on the same device gets its own flag and fires again.
     */
    public void triggerEvent(String eventToken){
        try{
            if(activity!=null){
                SharedPreferences prefs = activity.getSharedPreferences("AdjustPrefs", Context.MODE_PRIVATE);
                String eventKey = eventToken+"_"+User.getInstance().userData.userId;
                // A missing key reads as false, so the first call for a token and user pair passes
                // this check.
                if(prefs != null && !prefs.getBoolean(eventKey, false)){
                    AdjustEvent adjustEvent = new AdjustEvent(eventToken);
                    adjustEvent.addPartnerParameter("rid", User.getInstance().userData.userId);
                    adjustEvent.addPartnerParameter("gid", Constants.GetGameId() + "");
                    adjustEvent.addPartnerParameter("cli", "0");
                    adjustEvent.addPartnerParameter("b", Util.getBuildNumber(activity) + "");
                    adjustEvent.addPartnerParameter("cn", Constants.GetCompanyName());
                    Adjust.trackEvent(adjustEvent);
                    Logger.d("MireVikSDK", "Adjust: AdjustEventTracker: triggerEvent done: " + eventToken);

                    // The flag is written only after trackEvent returns. If building or sending
                    // the event throws, the flag stays unset and a later call tries again. apply()
                    // writes the flag in the background.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(eventKey, true);
                    editor.apply();
                }
            }
        }catch (Exception e){
            Log.e("MireVikSDK", "Adjust: AdjustEventTracker: exception in triggerEvent: "+e.getMessage());
        }
    }

    /**
     * Unlike triggerEvent, this keeps no record and sends on every call. It also requires the
     * token to pass Util.isValidString.
     */
    public void triggerCustomEvent(String eventToken){
        try{
            if(activity!=null && Util.isValidString(eventToken)){
                AdjustEvent adjustEvent = new AdjustEvent(eventToken);
                adjustEvent.addPartnerParameter("rid", User.getInstance().userData.userId);
                adjustEvent.addPartnerParameter("gid", Constants.GetGameId() + "");
                adjustEvent.addPartnerParameter("cli", "0");
                adjustEvent.addPartnerParameter("b", Util.getBuildNumber(activity) + "");
                adjustEvent.addPartnerParameter("cn", Constants.GetCompanyName());
                Adjust.trackEvent(adjustEvent);
                Logger.d("MireVikSDK", "Adjust: AdjustEventTracker: triggerCustomEvent done: " + eventToken);
            }
        }catch (Exception e){
            Log.e("MireVikSDK", "Adjust: AdjustEventTracker: exception in triggerCustomEvent: "+e.getMessage());
        }
    }

    /**
     * Sends on every call with no stored flag and no token check, so the caller decides how often
     * it fires.
     */
    public void triggerDauEvent(String eventToken){
        try{
            if(activity!=null){
                AdjustEvent adjustEvent = new AdjustEvent(eventToken);
                adjustEvent.addPartnerParameter("rid", User.getInstance().userData.userId);
                adjustEvent.addPartnerParameter("gid", Constants.GetGameId() + "");
                adjustEvent.addPartnerParameter("cli", "0");
                adjustEvent.addPartnerParameter("b", Util.getBuildNumber(activity) + "");
                adjustEvent.addPartnerParameter("cn", Constants.GetCompanyName());
                Adjust.trackEvent(adjustEvent);
                Logger.d("MireVikSDK", "Adjust: AdjustEventTracker: triggerDauEvent done: " + eventToken);
            }
        }catch (Exception e){
            Log.e("MireVikSDK", "Adjust: AdjustEventTracker: exception in triggerDauEvent: "+e.getMessage());
        }
    }

    /**
     * No activity check. The revenue is always labelled "USD", so it must already be in US
     * dollars.
     */
    public void trackAdRevenue(String adRevenueSource, double revenue, String adRevenueNetwork, String adRevenueUnit, String adRevenuePlacement){
        try{
            AdjustAdRevenue adRevenue = new AdjustAdRevenue(adRevenueSource);
            adRevenue.setRevenue(revenue, "USD");
            adRevenue.setAdRevenueNetwork(adRevenueNetwork);
            adRevenue.setAdRevenueUnit(adRevenueUnit);
            adRevenue.setAdRevenuePlacement(adRevenuePlacement);
            adRevenue.addPartnerParameter("rid", User.getInstance().userData.userId);
            adRevenue.addPartnerParameter("gid", Constants.GetGameId() + "");
            adRevenue.addPartnerParameter("cli", "0");
            // The activity may still be null here, because this method never checks it. Any
            // exception from this call or the others is caught below and the revenue event is
            // dropped.
            adRevenue.addPartnerParameter("b", Util.getBuildNumber(activity) + "");
            adRevenue.addPartnerParameter("cn", Constants.GetCompanyName());
            Adjust.trackAdRevenue(adRevenue);
            Logger.d("MireVikSDK", "Adjust: AdjustEventTracker: trackAdRevenue done: " + adRevenueSource);
        }catch (Exception e){
            Log.e("MireVikSDK", "Adjust: AdjustEventTracker: exception in trackAdRevenue: "+e.getMessage());
        }
    }

    /**
     * Needs no activity to be set, only a token that passes Util.isValidString. A null params map
     * is treated as empty.
     */
    public void fireAdjustEvent(String token, Map<String, String> params){
        try{
            if(Util.isValidString(token)) {
                AdjustEvent event = new AdjustEvent(token);
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // Entries whose key or value is null are skipped one by one, and the rest
                        // of the map is still sent.
                        if (entry.getKey() != null && entry.getValue() != null) {
                            event.addPartnerParameter(entry.getKey(), entry.getValue());
                        }
                    }
                }
                // The five standard parameters are added after the caller's entries, so the
                // caller's map can use the same keys.
                event.addPartnerParameter("rid", User.getInstance().userData.userId);
                event.addPartnerParameter("gid", Constants.GetGameId() + "");
                event.addPartnerParameter("cli", "0");
                event.addPartnerParameter("b", Util.getBuildNumber(activity) + "");
                event.addPartnerParameter("cn", Constants.GetCompanyName());
                Adjust.trackEvent(event);
                Logger.d("MireVikSDK", "Adjust: AdjustEventTracker: fireAdjustEvent done: token=" + token + " params=" + params);
            }
        }catch (Exception e){
            Log.e("MireVikSDK", "Adjust: AdjustEventTracker: exception in fireAdjustEvent: "+e.getMessage());
        }
    }

    /**
     * Sends the standard parameters plus a set of Web2App user fields. Only "country" and
     * "fb_ipv6" carry values; the rest are sent as empty strings.
     */
    public void triggerWeb2AppEvent(String eventToken, String hashedCountryCode){
        try{
            if(activity!=null && Util.isValidString(eventToken)){
                AdjustEvent adjustEvent = new AdjustEvent(eventToken);
                adjustEvent.addPartnerParameter("rid", User.getInstance().userData.userId);
                adjustEvent.addPartnerParameter("gid", Constants.GetGameId() + "");
                adjustEvent.addPartnerParameter("cli", "0");
                adjustEvent.addPartnerParameter("b", Util.getBuildNumber(activity) + "");
                adjustEvent.addPartnerParameter("cn", Constants.GetCompanyName());
                // Additional Adjust Web2App event params
                adjustEvent.addPartnerParameter("em", "");
                adjustEvent.addPartnerParameter("fn", "");
                adjustEvent.addPartnerParameter("ln", "");
                // The country code is passed through exactly as given. Any hashing happens in the
                // caller.
                adjustEvent.addPartnerParameter("country", hashedCountryCode);
                adjustEvent.addPartnerParameter("ph", "");
                adjustEvent.addPartnerParameter("ge", "");
                adjustEvent.addPartnerParameter("fb_login_id", "");
                // This reads the IP from the com.mirevik User, not from the com.ads User used for
                // rid.
                adjustEvent.addPartnerParameter("fb_ipv6", com.mirevik.common.supplemental.user.User.INSTANCE.getIp());
                Adjust.trackEvent(adjustEvent);
                Logger.d("MireVikSDK", "Adjust: AdjustEventTracker: triggerWeb2AppEvent done: " + eventToken);
            }
        }catch (Exception e){
            Log.e("MireVikSDK", "Adjust: AdjustEventTracker: exception in triggerWeb2AppEvent: "+e.getMessage());
        }
    }

}
