/*
 * Collects string keys for runtime configuration entries as compile-time constants, grouped into
 * numbered variant families.
 */
package com.ads.sdk.supplemental.runtime;

/**
 * Since these are static final String literals, Java inlines them into callers at compile time, so
 * a changed value only takes effect in classes recompiled against it.
 */
public class RuntimeConstants {
    public static final String RuntimeBannerCachingVar1 = "bn_caching_var1";
    public static final String RuntimeBannerCachingVar2 = "bn_caching_var2";
    public static final String RuntimeBannerCachingVar3 = "bn_caching_var3";

    /**
     * Each ad caching variant number has a Payer constant ending in _p and a NonPayer constant
     * ending in _np.
     */
    public static final String RuntimeAdCachingVar1Payer = "ad_caching_var1_p";
    public static final String RuntimeAdCachingVar2Payer = "ad_caching_var2_p";
    public static final String RuntimeAdCachingVar3Payer = "ad_caching_var3_p";
    public static final String RuntimeAdCachingVar1NonPayer = "ad_caching_var1_np";
    public static final String RuntimeAdCachingVar2NonPayer = "ad_caching_var2_np";
    public static final String RuntimeAdCachingVar3NonPayer = "ad_caching_var3_np";

    public static final String RuntimeAROEvents = "aro_events";

    public static final String RuntimeIronSourceMediationSwitch = "admon_is_mediation_switch";

    public static final String RuntimePuzzleMasterVar1 = "puzzle_master_var1";
    public static final String RuntimePuzzleMasterVar2 = "puzzle_master_var2";
    public static final String RuntimePuzzleMasterVar3 = "puzzle_master_var3";

    public static final String RuntimeLeaderBoardVar1 = "lb_config_var1";
    public static final String RuntimeLeaderBoardVar2 = "lb_config_var2";
    public static final String RuntimeLeaderBoardVar3 = "lb_config_var3";
}
