// Stand-in for the Adjust SDK v5 (not the vendor's code): one event to track, with what the code
// sets on it.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

    final String eventToken;
    final Map<String, String> partnerParameters = new LinkedHashMap<>();
    Double revenue;
    String currency;
    String productId;
    String purchaseToken;
    String orderId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Null or empty keys and values are accepted here and a repeated key silently overwrites,
     * whereas the Adjust SDK rejects invalid parameters and warns on overwrite.
     */
    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "token=" + eventToken
                + (revenue != null ? " revenue=" + revenue + " " + currency : "")
                + (productId != null ? " productId=" + productId : "")
                + (orderId != null ? " orderId=" + orderId : "")
                + " partner=" + partnerParameters;
    }
}
