// Stand-in for the AppLovin MAX SDK (not the vendor's code): SDK settings, only stored.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra parameters keep only the last value given for a key, and nothing here reads them back.
 */
public class AppLovinSdkSettings {

    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings = new AppLovinTermsAndPrivacyPolicyFlowSettings();
    private final Map<String, String> extraParameters = new HashMap<>();
    private boolean creativeDebuggerEnabled = true;

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
