// Stand-in for the Adjust SDK v5 (not the vendor's code): the init configuration, stored.
package com.adjust.sdk;

import android.content.Context;

import java.util.List;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;
    OnAttributionChangedListener onAttributionChangedListener;
    private List<String> urlStrategyDomains;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    /**
     * Only the domains are kept; both flags are ignored here, though the Adjust SDK uses them to
     * choose where its requests go.
     */
    public void setUrlStrategy(List<String> domains, boolean useSubdomains, boolean isDataResidency) {
        this.urlStrategyDomains = domains;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.onAttributionChangedListener = listener;
    }
}
