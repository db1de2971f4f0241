/*
 * Holds the string keys shared across the ads code: config type tags, ad type and placement names,
 * action-call names, a network key, and a table mapping mediation network names to short codes.
 * That internal NETWORK_NAMES table is keyed by exact, case-sensitive strings. This is why several
 * spellings such as "AppLovin", "applovin" and "AppLovin (bidding)" are listed separately to reach
 * the same code "apl". A name not in the table gives null from a map lookup.
 */
package com.mirevik.common.core.ads

object AdsConstants {
    /**
     * The config type tags must stay distinct, since equal strings would make two config kinds
     * indistinguishable.
     */
    const val CONFIG_TYPE_DEFAULT: String = "d"
    const val CONFIG_TYPE_BASE_DEFAULT: String = "bd"
    const val CONFIG_TYPE_AD_CACHING: String = "adc"

    /**
     * Each ad type constant holds the same string as its matching placement constant below, so a
     * value from one set compares equal to its counterpart in the other; change both together.
     */
    const val AD_TYPE_INTERSTITIAL: String = "interstitial"
    const val AD_TYPE_REWARDED_VIDEO: String = "rewarded_video"
    const val AD_TYPE_APP_OPEN: String = "app_open"
    const val AD_TYPE_BANNER: String = "banner"

    const val AD_PLACEMENT_INTERSTITIAL: String = "interstitial"
    const val AD_PLACEMENT_REWARDED_VIDEO: String = "rewarded_video"
    const val AD_PLACEMENT_APP_OPEN: String = "app_open"
    const val AD_PLACEMENT_BANNER: String = "banner"

    /**
     * Action-call names are matched by exact string equality, so changing a value changes the tag
     * every caller must use.
     */
    const val ACTION_CALL_SESSION_START: String = "session_start"
    const val ACTION_CALL_AD_LOAD_FAIL: String = "ad_load_fail"
    const val ACTION_CALL_AD_VIEW_FAIL: String = "ad_view_fail"
    const val ACTION_CALL_AD_DESTROY: String = "ad_destroy"
    const val ACTION_CALL_AD_CLOSE: String = "ad_close"

    /**
     * The "max" key does not appear among the NETWORK_NAMES codes below.
     */
    const val NETWORK_KEY_MAX: String = "max"

    //@formatter:off
    internal val NETWORK_NAMES: Map<String, String> = mapOf(
        "DT Exchange" to "fyber",
        "fyber" to "fyber",
        "Liftoff Monetize" to "vungle",
        "vungle" to "vungle",
        "Liftoff Monetize (bidding)" to "vungle",
        "Liftoff Monetize Native" to "vungle",
        "admanager" to "gam",
        "Google Ad Manager" to "gam",
        "admob" to "admob",
        "Google AdMob" to "admob",
        "AdMob Network Waterfall" to "admob",
        "AdMob Network" to "admob",
        "AppLovin" to "apl",
        "applovin" to "apl",
        "APPLOVIN_DIRECTSOLD" to "apl",
        "APPLOVIN_EXCHANGE" to "apl",
        "AppLovin Exchange" to "apl",
        "AppLovin (bidding)" to "apl",
        "BidMachine" to "bdm",
        "Chartboost" to "cb",
        "chartboost" to "cb",
        "Facebook" to "fb",
        "facebook" to "fb",
        "Meta Audience Network (bidding)" to "fb",
        "HyprMX" to "hyprmx",
        "hyprmx" to "hyprmx",
        "InMobi" to "inm",
        "inmobi" to "inm",
        "InMobi Native Bidding" to "inm",
        "InMobi Custom Network" to "inm",
        "InMobi (SDK) (bidding)" to "inm",
        "ironSource" to "is",
        "ironsource" to "is",
        "ironSource Ads (bidding)" to "is",
        "Mintegral" to "mint",
        "mintegral" to "mint",
        "Mintegral (bidding)" to "mint",
        "Mintegral Native" to "mint",
        "MobileFuse" to "mf",
        "Moloco" to "moloco",
        "moloco" to "moloco",
        "Moloco Ads SDK (bidding)" to "moloco",
        "Moloco Native" to "moloco",
        "Unity Ads" to "unity",
        "unityads" to "unity",
        "Unity Ads (bidding)" to "unity",
        "Verve" to "verve",
        "BIGO Ads" to "bigo",
        "BIGO Ads Native" to "bigo",
        "Pangle" to "pangle",
        "Smaato" to "smaato",
        "Smaato Native" to "smaato",
        "PubMatic" to "pub",
        "Ogury" to "ogury"
    )
    //@formatter:on
}
