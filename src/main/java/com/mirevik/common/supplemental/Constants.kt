/*
 * Holds the SDK-wide configuration: environment choice, timeouts, sync intervals, bundle
 * identifiers, URL templates and per-game feature switches. Most lookups read two pieces of shared
 * state. The mutable CurrentAppName must hold the host app's bundle identifier before app-based
 * answers mean anything. CoroutineManager.platform supplies the client field, which picks the
 * Android or iOS branch, and the buildNumber, which picks the environment. ENV is computed when
 * the object is first touched, so the platform must be ready before any member of Constants is
 * first accessed. Unknown app names fall through to -1, an empty string or false.
 */
package com.mirevik.common.supplemental

internal object Constants {
    // Environment
    val ENV: Env = getEnv()

    /**
     * Runs once, during the object's initialisation, so ENV keeps the environment chosen from the
     * build number at that moment even if the platform object changes later.
     */
    private fun getEnv(): Env {
        return if (CoroutineManager.platform.buildNumber >= 10000) {
            Env.STAGING
        } else {
            Env.PROD
        }
    }

    fun getEnvName(): String {
        // Any Env value other than STAGING maps to "prod", so this never returns anything besides
        // these two strings.
        return if (ENV == Env.STAGING) {
            "staging"
        } else {
            "prod"
        }
    }

    // Constants
    internal const val LOG_TAG: String = "MireVikSDK: Kmp: "
    internal const val SUPPORTED_SCHEMA_VERSION: Int = 1

    // Timeouts
    internal const val LEGACY_HISTORIC_TIMEOUT_MS: Long = 2000
    /**
     * These timeouts are in milliseconds, unlike the intervals below, which are in seconds. 2000
     * ms is two seconds, the same limit used for the legacy historic load.
     */
    internal const val SEGMENT_PRELOAD_TIMEOUT_MS: Long = 2000
    internal const val SEGMENT_EVAL_COLD_OPEN_TIMEOUT_MS: Long = 2000
    internal const val SESSION_INACTIVITY_THRESHOLD_SECONDS: Long = 1800 // 30 minutes

    // Sync intervals (in seconds)
    internal const val CONTENT_CATALOG_SYNC_INTERVAL: Int = 900 // 15 minutes
    /**
     * All values in this group are seconds. Trackings sync every 30 seconds, while 600 is 10
     * minutes for experiments and runtimes, and 900 is 15 minutes.
     */
    internal const val TRACKINGS_SYNC_INTERVAL: Int = 30
    internal const val EXPERIMENTS_SYNC_INTERVAL: Int = 600
    internal const val RUNTIMES_SYNC_INTERVAL: Int = 600
    internal const val SEGMENT_CONFIG_SYNC_INTERVAL: Int = 900
    // 15 minutes
    internal const val DAILY_PUZZLES_SYNC_INTERVAL: Int = 900 // 15 minutes

    // Refresh intervals (in seconds)
    internal const val MAIN_CONTENT_REFRESH_INTERVAL: Int = 1800 // 30 minutes

    /**
     * 24 × 60 × 60 = 86400.
     */
    internal const val SECONDS_IN_DAY: Int = 86400

    // Platform clients
    internal const val CLIENT_ANDROID: Int = 0
    /**
     * These are compared against platform.client. Any other value falls into each switch's
     * else branch, which always returns false.
     */
    internal const val CLIENT_IOS: Int = 1

    // Global State
    var CurrentAppName: String = ""

    // App bundle names
    internal const val APPGURUZ_HOMETOWN_MERGE_APP: String = "com.merge.hometown"
    internal const val APPGURUZ_BEACHSIDE_MERGE_TOWN_APP: String = "com.beachside.mergetown"
    internal const val QTONZ_FIND_THE_DIFFERENCE_APP: String = "com.dravorio.game.find.the.difference.find.and.spot.change"
    internal const val APPGURUZ_NUT_CRAZE_APP: String = "com.nut.sort.colorsorting"
    internal const val APPGURUZ_CANDY_SORT_APP: String = "com.gamestown.candy.sortgames"
    internal const val APPGURUZ_MERGE_FEVER_TOWN_APP: String = "com.dravorio.merge.games"
    /**
     * The iOS build of this game has its own bundle identifier. Both identifiers map to game id
     * 2004 and to the same company, but each platform switch below lists only the identifier for
     * its own client.
     */
    internal const val APPGURUZ_MERGE_FEVER_TOWN_APP_IOS: String = "com.gamestown.mergefever"
    internal const val APPGURUZ_ONCE_UPON_A_MERGE_APP: String = "com.gt.mergegames.mergepuzzle"
    internal const val APPGURUZ_SPELL_CRAFT_MERGE_APP: String = "com.gamestown.magic.merge.puzzle"
    internal const val APPGURUZ_SHERLOCK_MERGE_APP: String = "com.appguruz.sherlock.mysterymerge"
    internal const val APPGURUZ_HEXA_SORT_APP: String = "com.hexasort.color.puzzle"
    internal const val APPGURUZ_NUT_SORT_2_APP: String = "com.appguruz.nutsort.puzzle"
    internal const val APPGURUZ_BIBLE_MERGE_JOURNEY_APP: String = "com.gamestown.bible.mergegames"
    internal const val APPGURUZ_THREAD_COLOR_BLOCK_JAM_APP: String = "com.threadcolor.blockjampuzzle"
    internal const val QTONZ_GOODS_SORT_APP: String = "com.fc.qt.closet.goods.match.master.sorting.puzzle"
    internal const val QTONZ_BIBLE_TILE_MATCH_APP: String = "com.qtonz.bible.tile.match"
    internal const val QTONZ_MATCH_QUEST_APP: String = "com.qtonz.match.quest"
    internal const val QTONZ_FIND_OBJECTS_APP: String = "com.find.seek.spot.hidden.objects.story"
    internal const val QTONZ_JIGSAW_SOLITAIRE_APP: String = "com.jigsaw.solitaire.card.match.puzzle"
    internal const val QTONZ_HEXA_ARROW_APP: String = "com.qtonz.hexaaway.arrow"
    internal const val APPGURUZ_SOLITAIRE_PICS_APP: String = "com.appguruz.solitaire.pics.associations"

    // Companies
    private const val APPGURUZ_COMPANY: String = "appGuruz"
    /**
     * Private, and only ever returned through getCompanyName.
     */
    private const val QTONZ_COMPANY: String = "qtonz"

    // Game id of the current app, -1 if unknown
    internal fun getGameId(): Int {
        // The match is an exact string match on the whole bundle identifier, so a different case
        // or an extra suffix yields -1. For example, with CurrentAppName left at its empty
        // default, the result is -1.
        return when (CurrentAppName) {
            APPGURUZ_ONCE_UPON_A_MERGE_APP -> 2005
            QTONZ_FIND_THE_DIFFERENCE_APP -> 1002
            APPGURUZ_HOMETOWN_MERGE_APP -> 2009
            APPGURUZ_MERGE_FEVER_TOWN_APP -> 2004
            QTONZ_GOODS_SORT_APP -> 1003
            APPGURUZ_NUT_CRAZE_APP -> 2001
            APPGURUZ_BEACHSIDE_MERGE_TOWN_APP -> 2008
            APPGURUZ_CANDY_SORT_APP -> 2003
            APPGURUZ_NUT_SORT_2_APP -> 2012
            QTONZ_JIGSAW_SOLITAIRE_APP -> 1006
            QTONZ_FIND_OBJECTS_APP -> 1005
            QTONZ_HEXA_ARROW_APP -> 1008
            QTONZ_MATCH_QUEST_APP -> 1004
            APPGURUZ_HEXA_SORT_APP -> 2002
            APPGURUZ_SPELL_CRAFT_MERGE_APP -> 2006
            APPGURUZ_SHERLOCK_MERGE_APP -> 2007
            APPGURUZ_THREAD_COLOR_BLOCK_JAM_APP -> 2010
            QTONZ_BIBLE_TILE_MATCH_APP -> 1001
            APPGURUZ_SOLITAIRE_PICS_APP -> 2013
            APPGURUZ_BIBLE_MERGE_JOURNEY_APP -> 2011
            APPGURUZ_MERGE_FEVER_TOWN_APP_IOS -> 2004
            else -> -1
        }
    }

    // Company of the current app, empty if unknown
    internal fun getCompanyName(): String {
        // Every bundle constant appears in exactly one of the two groups, so each known app
        // resolves to one company. Unset or unknown names give an empty string.
        return when (CurrentAppName) {
            APPGURUZ_ONCE_UPON_A_MERGE_APP,
            APPGURUZ_HOMETOWN_MERGE_APP,
            APPGURUZ_MERGE_FEVER_TOWN_APP,
            APPGURUZ_NUT_CRAZE_APP,
            APPGURUZ_BEACHSIDE_MERGE_TOWN_APP,
            APPGURUZ_CANDY_SORT_APP,
            APPGURUZ_NUT_SORT_2_APP,
            APPGURUZ_HEXA_SORT_APP,
            APPGURUZ_SPELL_CRAFT_MERGE_APP,
            APPGURUZ_SHERLOCK_MERGE_APP,
            APPGURUZ_THREAD_COLOR_BLOCK_JAM_APP,
            APPGURUZ_SOLITAIRE_PICS_APP,
            APPGURUZ_BIBLE_MERGE_JOURNEY_APP,
            APPGURUZ_MERGE_FEVER_TOWN_APP_IOS -> APPGURUZ_COMPANY
            QTONZ_FIND_THE_DIFFERENCE_APP,
            QTONZ_GOODS_SORT_APP,
            QTONZ_JIGSAW_SOLITAIRE_APP,
            QTONZ_FIND_OBJECTS_APP,
            QTONZ_HEXA_ARROW_APP,
            QTONZ_MATCH_QUEST_APP,
            QTONZ_BIBLE_TILE_MATCH_APP -> QTONZ_COMPANY
            else -> ""
        }
    }

    // URLs
    internal const val MAIN_CONTENT_JSON_URL: String = "https://www.gamehost.example/misc_web_server/content/main/%env%/%cli%/%name%/%gid%/%variant%/content.json"
    /**
     * The main content templates carry %env%, %cli%, %name% and %gid% tokens. Only this assets URL
     * adds %asset%, and only the JSON URL above adds %variant%.
     */
    internal const val MAIN_CONTENT_ASSETS_URL: String = "https://www.gamehost.example/misc_web_server/content/main/%env%/%cli%/%name%/%gid%/assets/%asset%"
    /**
     * A fixed endpoint with no tokens, like the tracking URL further down.
     */
    internal const val WORKERS_IP_REST_URL: String = "https://ip.workers.gamehost.example/rest"
    internal const val DAILY_PUZZLES_JSON_URL: String = "https://www.gamehost.example/misc_web_server/content/daily_puzzle/%env%/%cli%/%name%/%gid%/content.json"
    internal const val EXPERIMENTS_JSON_URL: String = "https://www.gamehost.example/misc_web_server/experiments/v2/%env%/%cli%/%name%/%gid%/config.json"
    internal const val RUNTIMES_JSON_URL: String = "https://www.gamehost.example/misc_web_server/runtimes/%env%/%cli%/%name%/%gid%/config.json"
    internal const val SEGMENT_CONFIG_JSON_URL: String = "https://www.gamehost.example/misc_web_server/segments/%env%/%cli%/%name%/%gid%/config.json"
    internal const val CONTENT_CATALOG_JSON_URL: String = "https://www.gamehost.example/misc_web_server/content/catalog/%env%/%cli%/%name%/%gid%/catalog.json"
    internal const val TRACK_REST_URL: String = "https://www.gamehost.example/track/rest"

    // A/B testing
    internal const val ADS_AB_CONFIG_JSON_URL: String = "https://www.gamehost.example/misc_web_server/ads/%env%/%cli%/%name%/%gid%/ads.json"

    // Functions for each feature on whether it is enabled for the current game
    internal fun getIsContentCatalogEnabled(): Boolean {
        // Returns true for every client and app, unlike the switches below, which check the
        // platform client and sometimes the app name.
        return true
    }

    internal fun getIsMainContentInfraEnabled(): Boolean {
        // Enabled only on Android, and only for the listed bundles; the whole iOS side is off. For
        // example, an Android client with CurrentAppName unset gives false.
        return when (CoroutineManager.platform.client) {
            CLIENT_ANDROID -> when (CurrentAppName) {
                QTONZ_FIND_THE_DIFFERENCE_APP,
                APPGURUZ_MERGE_FEVER_TOWN_APP,
                QTONZ_GOODS_SORT_APP,
                APPGURUZ_NUT_CRAZE_APP,
                APPGURUZ_NUT_SORT_2_APP,
                QTONZ_JIGSAW_SOLITAIRE_APP,
                QTONZ_FIND_OBJECTS_APP,
                QTONZ_HEXA_ARROW_APP,
                QTONZ_BIBLE_TILE_MATCH_APP,
                APPGURUZ_SOLITAIRE_PICS_APP -> true
                else -> false
            }
            CLIENT_IOS -> false
            else -> false
        }
    }

    internal fun getIsPuzzleMasterEnabled(): Boolean {
        val platform = CoroutineManager.platform
        // The mirror image of the check above: Android is always off, and iOS is on only for the
        // listed bundles. Unlike most switches here, an unrecognised client is logged before it
        // returns false.
        return when (platform.client) {
            CLIENT_ANDROID -> false
            CLIENT_IOS -> when (CurrentAppName) {
                QTONZ_FIND_THE_DIFFERENCE_APP,
                QTONZ_GOODS_SORT_APP,
                APPGURUZ_NUT_CRAZE_APP,
                APPGURUZ_BEACHSIDE_MERGE_TOWN_APP,
                APPGURUZ_SHERLOCK_MERGE_APP,
                QTONZ_BIBLE_TILE_MATCH_APP,
                APPGURUZ_MERGE_FEVER_TOWN_APP_IOS -> true
                else -> false
            }
            else -> {
                // The log text is built inside the if, so the string is only formatted when
                // Util.shouldLog allows logging.
                if (Util.shouldLog()) platformLog("${LOG_TAG}Constants: getIsPuzzleMasterEnabled: unknown platform client=${platform.client} — defaulting to disabled")
                false
            }
        }
    }

    internal fun getIsForceCloseAdsEnabled(): Boolean {
        val platform = CoroutineManager.platform
        // Each client has its own list. For example, an iOS client running the jigsaw bundle
        // returns true, while the same app on an unknown client returns false without logging.
        return when (platform.client) {
            CLIENT_ANDROID -> when (CurrentAppName) {
                QTONZ_FIND_THE_DIFFERENCE_APP,
                APPGURUZ_MERGE_FEVER_TOWN_APP,
                APPGURUZ_NUT_CRAZE_APP,
                APPGURUZ_BEACHSIDE_MERGE_TOWN_APP,
                QTONZ_JIGSAW_SOLITAIRE_APP,
                QTONZ_FIND_OBJECTS_APP,
                QTONZ_HEXA_ARROW_APP,
                APPGURUZ_SHERLOCK_MERGE_APP,
                QTONZ_BIBLE_TILE_MATCH_APP -> true
                else -> false
            }
            CLIENT_IOS -> when (CurrentAppName) {
                QTONZ_FIND_THE_DIFFERENCE_APP,
                APPGURUZ_NUT_CRAZE_APP,
                APPGURUZ_BEACHSIDE_MERGE_TOWN_APP,
                QTONZ_JIGSAW_SOLITAIRE_APP,
                QTONZ_FIND_OBJECTS_APP,
                APPGURUZ_SHERLOCK_MERGE_APP,
                QTONZ_BIBLE_TILE_MATCH_APP,
                APPGURUZ_MERGE_FEVER_TOWN_APP_IOS -> true
                else -> false
            }
            else -> false
        }
    }

    internal fun getIsAdCachingEnabled(): Boolean {
        val platform = CoroutineManager.platform
        // Depends only on the client, not on the app: every iOS app gets caching, and no Android
        // app does.
        return when (platform.client) {
            CLIENT_ANDROID -> false
            CLIENT_IOS -> true
            else -> {
                if (Util.shouldLog()) platformLog("${LOG_TAG}Constants: getIsAdCachingEnabled: unknown platform client=${platform.client} — defaulting to disabled")
                false
            }
        }
    }

    internal fun getIsDailyPuzzleContentHostingEnabled(): Boolean {
        // A client-only switch with Android on and iOS off, the opposite of the three service
        // switches that follow.
        return when (CoroutineManager.platform.client) {
            CLIENT_ANDROID -> true
            CLIENT_IOS -> false
            else -> false
        }
    }

    internal fun getIsTrackingEventsServiceEnabled(): Boolean {
        // This, the experiments switch and the runtimes switch share the same shape: iOS on,
        // Android and unknown clients off, and no logging.
        return when (CoroutineManager.platform.client) {
            CLIENT_ANDROID -> false
            CLIENT_IOS -> true
            else -> false
        }
    }

    internal fun getIsExperimentsServiceEnabled(): Boolean {
        return when (CoroutineManager.platform.client) {
            CLIENT_ANDROID -> false
            CLIENT_IOS -> true
            else -> false
        }
    }

    internal fun getIsRuntimesServiceEnabled(): Boolean {
        return when (CoroutineManager.platform.client) {
            CLIENT_ANDROID -> false
            CLIENT_IOS -> true
            else -> false
        }
    }
}
