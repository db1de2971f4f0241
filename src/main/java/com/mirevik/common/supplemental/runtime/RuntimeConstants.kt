/*
 * Collects the string keys of the runtime flags in one place, so callers share constants instead
 * of repeating literals. The ad caching keys come in three sets, and each set has two keys that
 * differ only in their _p or _np suffix. The force close ads and main content keys each come as
 * three numbered keys, var1 to var3.
 */
package com.mirevik.common.supplemental.runtime

object RuntimeConstants {

    /* Common and most frequent runtime flags */
    const val RUNTIME_AD_CACHING_SET1_PAYER = "ad_caching_set1_p"
    const val RUNTIME_AD_CACHING_SET1_NON_PAYER = "ad_caching_set1_np"
    const val RUNTIME_AD_CACHING_SET2_PAYER = "ad_caching_set2_p"
    const val RUNTIME_AD_CACHING_SET2_NON_PAYER = "ad_caching_set2_np"
    const val RUNTIME_AD_CACHING_SET3_PAYER = "ad_caching_set3_p"
    const val RUNTIME_AD_CACHING_SET3_NON_PAYER = "ad_caching_set3_np"
    const val RUNTIME_FORCE_CLOSE_ADS_VAR1 = "force_close_ads_var1"
    const val RUNTIME_FORCE_CLOSE_ADS_VAR2 = "force_close_ads_var2"
    const val RUNTIME_FORCE_CLOSE_ADS_VAR3 = "force_close_ads_var3"
    const val RUNTIME_WEB2_APP_EVENTS = "adjust_web2app_events"
    const val RUNTIME_RUNTIME_GROWTH_EVENTS = "runtime_growth_events"
    const val RUNTIME_SDK_TRACKING_FRACTIONS = "sdk_tracking_fractions"
    const val RUNTIME_TRACKING_FRACTIONS = "game_tracking_fractions"
    const val RUNTIME_FIREBASE_AD_REV_EVENT1 = "firebase_ad_rev_event1"
    const val RUNTIME_FACEBOOK_AD_REV_EVENTS = "fb_ad_rev_events"
    const val RUNTIME_FB_AEM_EVENTS = "fb_aem_events"

    /**
     * The main content keys are kept apart from the other flags and follow the same var1 to var3
     * numbering as the force close ads keys.
     */
    const val RUNTIME_MAIN_CONTENT_VAR1 = "main_content_var1"
    const val RUNTIME_MAIN_CONTENT_VAR2 = "main_content_var2"
    const val RUNTIME_MAIN_CONTENT_VAR3 = "main_content_var3"
}
