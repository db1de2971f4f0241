// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): the revenue data of one
// impression.
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one impression's fields as given. getAllData builds a fresh JSONObject on each call, and
 * JSONObject.put leaves out a field that is null.
 */
public class ImpressionData {

    private final String adUnit;
    private final String adNetwork;
    private final String instanceName;
    private final String placement;
    private final Double revenue;

    public ImpressionData(String adUnit, String adNetwork, String instanceName, String placement, Double revenue) {
        this.adUnit = adUnit;
        this.adNetwork = adNetwork;
        this.instanceName = instanceName;
        this.placement = placement;
        this.revenue = revenue;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getPlacement() {
        return placement;
    }

    public Double getRevenue() {
        return revenue;
    }

    public JSONObject getAllData() {
        JSONObject data = new JSONObject();
        try {
            data.put("adUnit", adUnit);
            data.put("adNetwork", adNetwork);
            data.put("instanceName", instanceName);
            data.put("placement", placement);
            data.put("revenue", revenue);
        } catch (JSONException ignored) {
        }
        return data;
    }
}
