// Stand-in for the Adjust SDK v5 (not the vendor's code): the attribution handed to the
// attribution listener.
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String jsonResponse;
}
