// Stand-in for the AppLovin MAX SDK (not the vendor's code): the configuration handed over at
// initialisation. The country is the device's (its locale's); the consent-flow geography is
// OTHER unless a debug geography was set in the terms and privacy flow settings.
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {

    public enum ConsentFlowUserGeography {
        GDPR,
        OTHER
    }

    private final AppLovinSdkSettings settings;

    AppLovinSdkConfiguration(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        ConsentFlowUserGeography debugGeography = settings.getTermsAndPrivacyPolicyFlowSettings().getDebugUserGeography();
        return debugGeography != null ? debugGeography : ConsentFlowUserGeography.OTHER;
    }
}
