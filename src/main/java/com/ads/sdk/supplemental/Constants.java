/*
 * Holds the SDK's fixed values and the per-app switches keyed by CurrentAppName. Each Get* method
 * switches on CurrentAppName against the package-name constants at the bottom. It maps that name
 * to a game id, company, privacy-policy address or feature flag, and falls back to -1, an empty
 * string or false for any name not listed. CurrentAppName and SdkVersion are mutable statics that
 * start as empty strings, so every lookup returns its fallback until CurrentAppName is assigned.
 * Env is read once from the common Constants when this class is initialised.
 */
package com.ads.sdk.supplemental;

public class Constants {

    /**
     * A compile-time constant, so a class that reads it has the value inlined at build time and
     * must be rebuilt to see a change; the same applies to the other final String and int literals
     * here.
     */
    public static final boolean TestMode = false;

    /**
     * Names of separate stores; all but AdjustPrefs share the cgsdk_ prefix.
     */
    public static final String AdjustPrefs = "AdjustPrefs";
    public static final String LeaderboardPrefs = "cgsdk_leaderboardPrefs";
    public static final String AdsPrefs = "cgsdk_adsPrefs";
    public static final String AdsCachingPrefs = "cgsdk_adsCachingPrefs";
    public static final String SharedPrefs = "cgsdk_sharedPrefs";

    /**
     * Tag used by every direct Log call in these classes and by the Logger.d call in
     * GetAppPrivacyPolicy, so filtering on it gathers their output.
     */
    public static final String LogTag = "MireVikSDK";
    public static final String CurrencyUSD = "USD";

    /**
     * 000 is an octal literal; its value is 0.
     */
    public static final int ClientCode = 000;

    /**
     * Private, so callers reach these strings only through GetCompanyName.
     */
    private static final String QtonzCompany = "qtonz";
    private static final String AppGuruzCompany = "appGuruz";

    /**
     * Computed once during class initialisation, so a later change in the common Constants is not
     * seen here; it is not a compile-time constant and is therefore not inlined into callers.
     */
    public static final String Env = com.mirevik.common.supplemental.Constants.INSTANCE.getEnvName();
    /**
     * Non-final and not written anywhere in this class; every Get* lookup reads CurrentAppName at
     * call time.
     */
    public static String SdkVersion = "";
    public static String CurrentAppName = "";

    // Call this function to get gameID refernece
    public static int GetGameId() {
        // -1 is the result for any name without a case, the empty starting value included, because
        // the switch has no default branch.
        int gameId = -1;
        // A String switch compares with equals, so matching is exact and case-sensitive; a null
        // CurrentAppName would throw NullPointerException here and in every other Get* switch.
        switch (CurrentAppName) {
            // These labels use app constants declared at the end of the class; Java accepts that
            // only because they are compile-time constant Strings built from literals.
            case QtonzBibleTileMatchApp:
                gameId = GameId1001;
                break;
            case QtonzMatchQuestApp:
                gameId = GameId1004;
                break;
            case QtonzGoodsSortApp:
                gameId = GameId1003;
                break;
            case QtonzFindTheDifferenceApp:
                gameId = GameId1002;
                break;
            case QtonzFindObjectsApp:
                gameId = GameId1005;
                break;
            // Example: with CurrentAppName equal to the hexa-arrow package string this case
            // matches and 1008 is returned; ids do not follow case order, since goods sort gets
            // 1003 while find the difference gets 1002.
            case QtonzHexaArrowApp:
                gameId = GameId1008;
                break;
            case QtonzJigsawSolitaireApp:
                gameId = GameId1006;
                break;
            case AppGuruzNutSort2App:
                gameId = GameId2012;
                break;
            case AppGuruzNutCrazeApp:
                gameId = GameId2001;
                break;
            case AppGuruzHexaSortApp:
                gameId = GameId2002;
                break;
            case AppGuruzCandySortApp:
                gameId = GameId2003;
                break;
            case AppGuruzMergeFeverTownApp:
                gameId = GameId2004;
                break;
            case AppGuruzOnceUponAMergeApp:
                gameId = GameId2005;
                break;
            case AppGuruzSpellCraftMergeApp:
                gameId = GameId2006;
                break;
            case AppGuruzSherlockMergeApp:
                gameId = GameId2007;
                break;
            case AppGuruzBeachSideMergeTownApp:
                gameId = GameId2008;
                break;
            case AppGuruzHomeTownMergeApp:
                gameId = GameId2009;
                break;
            case AppGuruzThreadColorBlockJamApp:
                gameId = GameId2010;
                break;
            case AppGuruzBibleMergeJourneyApp:
                gameId = GameId2011;
                break;
            case AppGuruzSolitairePicsApp:
                gameId = GameId2013;
                break;
        }
        return gameId;
    }

    public static String GetCompanyName() {
        // Every app constant in this class appears in one of the two groups, so only an unlisted
        // name reaches default and yields the empty string.
        String companyName = "";
        switch (CurrentAppName) {
            case QtonzBibleTileMatchApp:
            case QtonzMatchQuestApp:
            case QtonzGoodsSortApp:
            case QtonzFindTheDifferenceApp:
            case QtonzFindObjectsApp:
            case QtonzJigsawSolitaireApp:
            case QtonzHexaArrowApp:
                companyName = QtonzCompany;
                break;
            case AppGuruzNutCrazeApp:
            case AppGuruzHexaSortApp:
            case AppGuruzCandySortApp:
            case AppGuruzMergeFeverTownApp:
            case AppGuruzOnceUponAMergeApp:
            case AppGuruzSpellCraftMergeApp:
            case AppGuruzSherlockMergeApp:
            case AppGuruzBeachSideMergeTownApp:
            case AppGuruzNutSort2App:
            case AppGuruzHomeTownMergeApp:
            case AppGuruzThreadColorBlockJamApp:
            case AppGuruzBibleMergeJourneyApp:
            case AppGuruzSolitairePicsApp:
                companyName = AppGuruzCompany;
                break;
            default:
                break;
        }
        return companyName;
    }

    public static String GetAppPrivacyPolicy() {
        // The find-the-difference, find-objects, jigsaw-solitaire and nut-craze apps have no case
        // here, so for them, as for unknown names, the result is the empty string and a debug line
        // is logged.
        String appPrivacyPolicy = "";
        switch (CurrentAppName) {
            case QtonzBibleTileMatchApp:
            case QtonzMatchQuestApp:
                appPrivacyPolicy = "https://studio-one.example/privacy-policy/";
                break;
            case AppGuruzNutSort2App:
            case AppGuruzSpellCraftMergeApp:
            case AppGuruzSherlockMergeApp:
            case AppGuruzSolitairePicsApp:
            case AppGuruzThreadColorBlockJamApp:
                appPrivacyPolicy = "https://www.studio-three.example/privacy-policy";
                break;
            case QtonzGoodsSortApp:
                appPrivacyPolicy = "https://studio-one.example/privacy-policy/";
                break;
            case QtonzHexaArrowApp:
                appPrivacyPolicy = "https://studio-one.example/privacy-policy/";
                break;
            case AppGuruzBeachSideMergeTownApp:
                appPrivacyPolicy = "https://www.studio-two.example/privacy-policy.html";
                break;
            case AppGuruzHexaSortApp:
                appPrivacyPolicy = "https://www.studio-two.example/privacy-policy.html";
                break;
            case AppGuruzCandySortApp:
                appPrivacyPolicy = "https://www.studio-two.example/privacy-policy.html";
                break;
            case AppGuruzMergeFeverTownApp:
                appPrivacyPolicy = "https://www.studio-two.example/privacy-policy.html";
                break;
            case AppGuruzOnceUponAMergeApp:
                appPrivacyPolicy = "https://www.studio-two.example/privacy-policy.html";
                break;
            case AppGuruzBibleMergeJourneyApp:
                appPrivacyPolicy = "https://www.studio-two.example/privacy-policy.html";
                break;
            case AppGuruzHomeTownMergeApp:
                appPrivacyPolicy = "https://www.studio-two.example/privacy-policy.html";
                break;
            default:
                // Logger.d prints only when Logger.shouldLog allows it, so in the production
                // environment this miss is silent.
                Logger.d(LogTag, "Mediation: GetAppPrivacyPolicy: no match found for app: " + CurrentAppName);
                break;
        }
        return appPrivacyPolicy;
    }

    public static boolean GetIsTrackingEventsServiceEnabled() {
        // Every listed app except the match-quest and hexa-sort ones is enabled; those two and any
        // unknown name get false.
        boolean isEnabled = false;
        switch (CurrentAppName) {
            case QtonzBibleTileMatchApp:
            case QtonzGoodsSortApp:
            case QtonzFindTheDifferenceApp:
            case QtonzJigsawSolitaireApp:
            case QtonzHexaArrowApp:
            case QtonzFindObjectsApp:
            case AppGuruzNutSort2App:
            case AppGuruzMergeFeverTownApp:
            case AppGuruzOnceUponAMergeApp:
            case AppGuruzBibleMergeJourneyApp:
            case AppGuruzNutCrazeApp:
            case AppGuruzCandySortApp:
            case AppGuruzBeachSideMergeTownApp:
            case AppGuruzSherlockMergeApp:
            case AppGuruzHomeTownMergeApp:
            case AppGuruzThreadColorBlockJamApp:
            case AppGuruzSolitairePicsApp:
            case AppGuruzSpellCraftMergeApp:
                isEnabled = true;
                break;
            default:
                break;
        }
        return isEnabled;
    }

    public static boolean GetIsLeaderboardEnabled() {
        // Seven apps enable the leaderboard; every other name, an unset one included, gets false.
        boolean isEnabled = false;
        switch (CurrentAppName) {
            case QtonzFindTheDifferenceApp:
            case QtonzJigsawSolitaireApp:
            case QtonzFindObjectsApp:
            case QtonzGoodsSortApp:
            case QtonzBibleTileMatchApp:
            case AppGuruzMergeFeverTownApp:
            case AppGuruzNutCrazeApp:
                isEnabled = true;
                break;
            default:
                break;
        }
        return isEnabled;
    }

    public static boolean GetIsAdCachingEnabled() {
        // Eight apps enabled. The set differs from the leaderboard one: hexa arrow and solitaire
        // pics cache ads without a leaderboard, while goods sort has a leaderboard without
        // caching.
        boolean isEnabled = false;
        switch (CurrentAppName) {
            case QtonzFindTheDifferenceApp:
            case QtonzJigsawSolitaireApp:
            case QtonzFindObjectsApp:
            case QtonzBibleTileMatchApp:
            case QtonzHexaArrowApp:
            case AppGuruzMergeFeverTownApp:
            case AppGuruzNutCrazeApp:
            case AppGuruzSolitairePicsApp:
                isEnabled = true;
                break;
            default:
                break;
        }
        return isEnabled;
    }

    public static boolean GetIsPuzzleMasterEnabled() {
        // Eight apps enabled; any other name, an unset one included, gets false.
        boolean isEnabled = false;
        switch (CurrentAppName) {
            case QtonzFindTheDifferenceApp:
            case QtonzGoodsSortApp:
            case QtonzBibleTileMatchApp:
            case AppGuruzMergeFeverTownApp:
            case AppGuruzNutCrazeApp:
            case AppGuruzBeachSideMergeTownApp:
            case AppGuruzSherlockMergeApp:
            case AppGuruzSolitairePicsApp:
                isEnabled = true;
                break;
            default:
                break;
        }
        return isEnabled;
    }

    public static boolean GetIsMultipleBannerRunning() {
        // Fixed false for every app; CurrentAppName is not read.
        return false;
    }

    /**
     * Each placement string equals its matching ad-type string below, so a value from either group
     * compares equal with its counterpart.
     */
    public static final String InterstitialAdPlacement = "interstitial";
    public static final String RewardedAdPlacement = "rewarded_video";
    public static final String AppOpenAdPlacement = "app_open";
    public static final String BannerAdPlacement = "banner";

    public static final String InterstitialAdType = "interstitial";
    public static final String RewardedVideoAdType = "rewarded_video";
    public static final String AppOpenAdType = "app_open";
    public static final String BannerAdType = "banner";

    /**
     * Holds the literal placeholders %env%, %cli%, %name% and %gid%, which this class never
     * replaces.
     */
    public static final String ExperimentsJsonUrl = "https://www.games-sdk.example/misc_web_server/experiments/v2/%env%/%cli%/%name%/%gid%/config.json";
    /**
     * Equal to RuntimesSyncInterval but a separate constant, so either can change without
     * affecting the other.
     */
    public static final int ExperimentsSyncInterval = 600;

    public static final String RuntimesJsonUrl = "https://www.games-sdk.example/misc_web_server/runtimes/%env%/%cli%/%name%/%gid%/config.json";
    public static final int RuntimesSyncInterval = 600;

    /**
     * Each value equals the number in its name; GetGameId is the only method here that maps app
     * names onto them.
     */
    public static final int GameId1001 = 1001;
    public static final int GameId1002 = 1002;
    public static final int GameId1003 = 1003;
    public static final int GameId1004 = 1004;
    public static final int GameId1005 = 1005;
    public static final int GameId1006 = 1006;
    public static final int GameId1008 = 1008;
    public static final int GameId2001 = 2001;
    public static final int GameId2002 = 2002;
    public static final int GameId2003 = 2003;
    public static final int GameId2004 = 2004;
    public static final int GameId2005 = 2005;
    public static final int GameId2006 = 2006;
    public static final int GameId2007 = 2007;
    public static final int GameId2008 = 2008;
    public static final int GameId2009 = 2009;
    public static final int GameId2010 = 2010;
    public static final int GameId2011 = 2011;
    public static final int GameId2012 = 2012;
    public static final int GameId2013 = 2013;

    /**
     * Exact package-style strings compared against CurrentAppName. The company for each app comes
     * from the switch groups in GetCompanyName, not from anything in the string.
     */
    public static final String QtonzBibleTileMatchApp = "com.qtonz.bible.tile.match";
    public static final String QtonzMatchQuestApp = "com.qtonz.match.quest";
    public static final String QtonzGoodsSortApp = "com.fc.qt.closet.goods.match.master.sorting.puzzle";
    public static final String QtonzFindTheDifferenceApp = "com.dravorio.game.find.the.difference.find.and.spot.change";
    public static final String AppGuruzNutCrazeApp = "com.nut.sort.colorsorting";
    public static final String AppGuruzHexaSortApp = "com.hexasort.color.puzzle";
    public static final String AppGuruzCandySortApp = "com.gamestown.candy.sortgames";
    public static final String AppGuruzMergeFeverTownApp = "com.dravorio.merge.games";
    public static final String AppGuruzOnceUponAMergeApp = "com.gt.mergegames.mergepuzzle";
    public static final String AppGuruzSpellCraftMergeApp = "com.gamestown.magic.merge.puzzle";
    public static final String AppGuruzSherlockMergeApp = "com.appguruz.sherlock.mysterymerge";
    public static final String AppGuruzBeachSideMergeTownApp = "com.beachside.mergetown";
    public static final String AppGuruzNutSort2App = "com.appguruz.nutsort.puzzle";
    public static final String QtonzFindObjectsApp = "com.find.seek.spot.hidden.objects.story";
    public static final String QtonzJigsawSolitaireApp = "com.jigsaw.solitaire.card.match.puzzle";
    public static final String QtonzHexaArrowApp = "com.qtonz.hexaaway.arrow";
    public static final String AppGuruzHomeTownMergeApp = "com.merge.hometown";
    public static final String AppGuruzThreadColorBlockJamApp = "com.threadcolor.blockjampuzzle";
    public static final String AppGuruzBibleMergeJourneyApp = "com.gamestown.bible.mergegames";
    public static final String AppGuruzSolitairePicsApp = "com.appguruz.solitaire.pics.associations";
}
