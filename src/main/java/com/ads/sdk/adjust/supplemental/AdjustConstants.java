/*
 * Holds the attribution setup for a group of apps that share this SDK: one app token per package
 * name and, for each package, tables that map event names to event tokens. The static initializer
 * builds four maps once, all keyed by the same package strings, and each lookup picks the running
 * app by reading Constants.CurrentAppName. The token getters turn an event name into the current
 * app's token and return an empty string or null when the app or event is absent; sending the
 * event is left to their callers. checkAndFireCohortBasedLtvEvents is the only method here that
 * sends anything. It reads the user's calendar day and the lifetime revenue from HistoricData,
 * compares them with thresholds encoded in the cohort keys, and passes each token that qualifies
 * to AdjustBridge.triggerEvent.
 */
package com.ads.sdk.adjust.supplemental;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.user.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static and the class keeps no instance state. The first call of a static method,
 * or the first read of one of the map fields, runs the static block, so the maps are complete
 * before any getter reads them.
 */
public class AdjustConstants {
    /**
     * The event-name constants are the keys of the inner maps. A lookup matches by String.equals,
     * so a name passed to getBaseEventTokenForApp must equal one of these values exactly,
     * including case and underscores, or the result is null.
     */
    public static final String EventInstall = "install";
    public static final String EventDau = "dau";
    /**
     * These are the three puzzle-lifecycle names. colorEvents and nutsortPuzzleEvents have no
     * puzzle_fail entry, and hexasortEvents has none of the three, so for those apps
     * getBaseEventTokenForApp returns null for each missing name.
     */
    public static final String EventPuzzleStart = "puzzle_start";
    public static final String EventPuzzleClear = "puzzle_clear";
    public static final String EventPuzzleFail = "puzzle_fail";
    /**
     * Level-complete keys are level numbers written as decimal strings. They exist only for 5 to
     * 30 in steps of 5 and for 40 to 100 in steps of 10. A lookup for any other level, such as
     * "12" or "35", finds no entry and getLevelCompleteEventTokenForApp returns null. Keys compare
     * as text, so "05" does not match "5".
     */
    public static final String EventLevelComplete5 = "5";
    public static final String EventLevelComplete10 = "10";
    public static final String EventLevelComplete15 = "15";
    public static final String EventLevelComplete20 = "20";
    public static final String EventLevelComplete25 = "25";
    public static final String EventLevelComplete30 = "30";
    public static final String EventLevelComplete40 = "40";
    public static final String EventLevelComplete50 = "50";
    public static final String EventLevelComplete60 = "60";
    public static final String EventLevelComplete70 = "70";
    public static final String EventLevelComplete80 = "80";
    public static final String EventLevelComplete90 = "90";
    public static final String EventLevelComplete100 = "100";
    /**
     * Every app's base map has purchase and iap_attempt, including the four-entry hexasortEvents
     * map.
     */
    public static final String EventPurchase = "purchase";
    public static final String EventIapAttempt = "iap_attempt";
    /**
     * Every base map except hexasortEvents has all three ad-placement names, so for that one app
     * these names return null.
     */
    public static final String EventBannerAdPlacement = "banner_ad_placement";
    public static final String EventInterstitialAdPlacement = "interstitial_ad_placement";
    public static final String EventRewardedAdPlacement = "rewarded_ad_placement";
    /**
     * Only bibleEvents and hexaawayEvents contain the power-up names. For the other eighteen apps
     * these three keys return null from getBaseEventTokenForApp.
     */
    public static final String EventPowerUp1Used = "power_up_1";
    public static final String EventPowerUp2Used = "power_up_2";
    public static final String EventPowerUp3Used = "power_up_3";
    /**
     * A cohort key packs a day limit and a revenue threshold as "<day>_<ltv>".
     * checkAndFireCohortBasedLtvEvents splits on the underscore and parses both halves, so "2_0.5"
     * becomes day 2 and threshold 0.5. The first half must parse as an int and the second as a
     * double; otherwise Integer.parseInt or Double.parseDouble throws while the loop is running.
     */
    public static final String EventD2Ltv50Cents = "2_0.5";
    public static final String EventD2Ltv75Cents = "2_0.75";
    /**
     * The key is written "2_1" rather than "2_1.0". Double.parseDouble reads both as 1.0, so this
     * key's threshold is 1.0 of lifetime revenue, between the 0.75 and 1.5 keys.
     */
    public static final String EventD2Ltv100Cents = "2_1";
    public static final String EventD2Ltv150Cents = "2_1.5";

    /**
     * Maps a package name to an app token. getAppToken reads this map and turns a package with no
     * entry into an empty string.
     */
    public static final Map<String, String> AdjustAppTokenMap;
    /**
     * This is a two-level table. The outer key is the package name compared with
     * Constants.CurrentAppName, the inner key is one of the base event names above, and the value
     * is the event token. Inner maps differ in which event names they contain, so the same name
     * can resolve for one app and return null for another.
     */
    public static final Map<String, Map<String, String>> AdjustBaseEventsTokenMap;
    /**
     * Same shape as the base table, with inner keys taken from the level-complete constants. Each
     * of the twenty inner maps holds all thirteen level keys.
     */
    public static final Map<String, Map<String, String>> AdjustLevelCompleteEventsTokenMap;
    /**
     * Same shape again, with the four D2 LTV constants as inner keys for every app. In the other
     * tables keys are only compared. Here checkAndFireCohortBasedLtvEvents also parses the keys
     * into numbers, so their format is part of the behavior.
     */
    public static final Map<String, Map<String, String>> AdjustCohortLtvEventsTokenMap;

    static {
        // Each table is filled in a local HashMap and then published through
        // Collections.unmodifiableMap. The fields are final and assigned inside class
        // initialization, so every thread sees the finished maps once the class is initialized.
        Map<String, String> appTokenMap = new HashMap<>();
        // Each package string in this map is also an outer key in the three event tables built
        // below. Adding an app means adding it to all four maps; a table that lacks the package
        // makes its getter return an empty string or null.
        appTokenMap.put("com.qtonz.bible.tile.match", "ADJUST_APP_TOKEN_01");
        appTokenMap.put("com.dravorio.game.find.the.difference.find.and.spot.change", "ADJUST_APP_TOKEN_02");
        appTokenMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", "ADJUST_APP_TOKEN_03");
        appTokenMap.put("com.qtonz.match.quest", "ADJUST_APP_TOKEN_04");
        appTokenMap.put("com.find.seek.spot.hidden.objects.story", "ADJUST_APP_TOKEN_05");
        appTokenMap.put("com.jigsaw.solitaire.card.match.puzzle", "ADJUST_APP_TOKEN_06");
        appTokenMap.put("com.qtonz.hexaaway.arrow", "ADJUST_APP_TOKEN_07");
        appTokenMap.put("com.nut.sort.colorsorting", "ADJUST_APP_TOKEN_08");
        appTokenMap.put("com.hexasort.color.puzzle", "ADJUST_APP_TOKEN_09");
        appTokenMap.put("com.gamestown.candy.sortgames", "ADJUST_APP_TOKEN_10");
        appTokenMap.put("com.dravorio.merge.games", "ADJUST_APP_TOKEN_11");
        appTokenMap.put("com.gt.mergegames.mergepuzzle", "ADJUST_APP_TOKEN_12");
        appTokenMap.put("com.gamestown.magic.merge.puzzle", "ADJUST_APP_TOKEN_13");
        appTokenMap.put("com.appguruz.sherlock.mysterymerge", "ADJUST_APP_TOKEN_14");
        appTokenMap.put("com.beachside.mergetown", "ADJUST_APP_TOKEN_15");
        appTokenMap.put("com.merge.hometown", "ADJUST_APP_TOKEN_16");
        appTokenMap.put("com.threadcolor.blockjampuzzle", "ADJUST_APP_TOKEN_17");
        appTokenMap.put("com.gamestown.bible.mergegames", "ADJUST_APP_TOKEN_18");
        appTokenMap.put("com.appguruz.nutsort.puzzle", "ADJUST_APP_TOKEN_19");
        appTokenMap.put("com.appguruz.solitaire.pics.associations", "ADJUST_APP_TOKEN_20");
        // After wrapping, a put through AdjustAppTokenMap throws UnsupportedOperationException.
        // The local appTokenMap goes out of scope when the block ends, so no writable reference to
        // this map remains.
        AdjustAppTokenMap = Collections.unmodifiableMap(appTokenMap);

        // This is the outer table for base events. Each app gets its own inner HashMap holding
        // only the event names that app has tokens for, so which keys are present matters.
        // getBaseEventTokenForApp returns null both for a missing key and for a value that fails
        // its check.
        Map<String, Map<String, String>> eventsTokenMap = new HashMap<>();
        // bibleEvents is one of the two inner maps with the power-up entries, so it has thirteen
        // keys where most apps have ten.
        Map<String, String> bibleEvents = new HashMap<>();
        bibleEvents.put(EventInstall, "t2g64l");
        bibleEvents.put(EventDau, "6cpn5c");
        bibleEvents.put(EventPurchase, "cxccrd");
        bibleEvents.put(EventIapAttempt, "y68icj");
        bibleEvents.put(EventPuzzleStart, "ytd7ao");
        bibleEvents.put(EventPuzzleClear, "lh9pyh");
        bibleEvents.put(EventPuzzleFail, "dye5q3");
        bibleEvents.put(EventBannerAdPlacement, "rish60");
        bibleEvents.put(EventInterstitialAdPlacement, "xcgjwi");
        bibleEvents.put(EventRewardedAdPlacement, "pbedtp");
        bibleEvents.put(EventPowerUp1Used, "9fks07");
        bibleEvents.put(EventPowerUp2Used, "jf3nhd");
        bibleEvents.put(EventPowerUp3Used, "szwd2q");
        // Each inner map is registered under the same package string used in appTokenMap. If the
        // two spellings differed, the app would have an app token but its base event lookups would
        // return null.
        eventsTokenMap.put("com.qtonz.bible.tile.match", bibleEvents);
        // findDifferenceEvents, like most maps after it, carries ten names: install, dau,
        // purchase, iap_attempt, the three puzzle events and the three ad placements, with no
        // power-ups.
        Map<String, String> findDifferenceEvents = new HashMap<>();
        findDifferenceEvents.put(EventInstall, "npurg3");
        findDifferenceEvents.put(EventDau, "c6gwwg");
        findDifferenceEvents.put(EventPurchase, "ee9c32");
        findDifferenceEvents.put(EventIapAttempt, "brz89x");
        findDifferenceEvents.put(EventPuzzleStart, "abb3a5");
        findDifferenceEvents.put(EventPuzzleClear, "68ms9c");
        findDifferenceEvents.put(EventPuzzleFail, "233pzx");
        findDifferenceEvents.put(EventBannerAdPlacement, "qq94es");
        findDifferenceEvents.put(EventInterstitialAdPlacement, "12uwcc");
        findDifferenceEvents.put(EventRewardedAdPlacement, "psjjyl");
        eventsTokenMap.put("com.dravorio.game.find.the.difference.find.and.spot.change", findDifferenceEvents);
        Map<String, String> closetEvents = new HashMap<>();
        closetEvents.put(EventInstall, "htyx2c");
        closetEvents.put(EventDau, "a17ohd");
        closetEvents.put(EventPurchase, "ii2tpk");
        closetEvents.put(EventIapAttempt, "aeuu2r");
        closetEvents.put(EventPuzzleStart, "qc4i2s");
        closetEvents.put(EventPuzzleClear, "8soukn");
        closetEvents.put(EventPuzzleFail, "ie95zw");
        closetEvents.put(EventBannerAdPlacement, "5du48k");
        closetEvents.put(EventInterstitialAdPlacement, "ec72kp");
        closetEvents.put(EventRewardedAdPlacement, "wc6vvz");
        eventsTokenMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", closetEvents);
        Map<String, String> matchQuestEvents = new HashMap<>();
        matchQuestEvents.put(EventInstall, "o4yk3m");
        matchQuestEvents.put(EventDau, "ylfs3c");
        matchQuestEvents.put(EventPurchase, "5ztxzb");
        matchQuestEvents.put(EventIapAttempt, "iasqhb");
        matchQuestEvents.put(EventPuzzleStart, "iq0d0j");
        matchQuestEvents.put(EventPuzzleClear, "3b7ruk");
        matchQuestEvents.put(EventPuzzleFail, "t39d84");
        matchQuestEvents.put(EventBannerAdPlacement, "f35ksn");
        matchQuestEvents.put(EventInterstitialAdPlacement, "wu6dws");
        matchQuestEvents.put(EventRewardedAdPlacement, "unp22f");
        eventsTokenMap.put("com.qtonz.match.quest", matchQuestEvents);
        Map<String, String> spotHiddenObjectsEvents = new HashMap<>();
        spotHiddenObjectsEvents.put(EventInstall, "zgf521");
        spotHiddenObjectsEvents.put(EventDau, "k6a793");
        spotHiddenObjectsEvents.put(EventPurchase, "lm3zwt");
        spotHiddenObjectsEvents.put(EventIapAttempt, "orppdo");
        spotHiddenObjectsEvents.put(EventPuzzleStart, "uegq2c");
        spotHiddenObjectsEvents.put(EventPuzzleClear, "rtuqp9");
        spotHiddenObjectsEvents.put(EventPuzzleFail, "ucky5d");
        spotHiddenObjectsEvents.put(EventBannerAdPlacement, "k7ofkh");
        spotHiddenObjectsEvents.put(EventInterstitialAdPlacement, "2u2m5r");
        spotHiddenObjectsEvents.put(EventRewardedAdPlacement, "hmjvn6");
        eventsTokenMap.put("com.find.seek.spot.hidden.objects.story", spotHiddenObjectsEvents);
        Map<String, String> cardMatchEvents = new HashMap<>();
        cardMatchEvents.put(EventInstall, "nzcr97");
        cardMatchEvents.put(EventDau, "ducuev");
        cardMatchEvents.put(EventPurchase, "yf8kfc");
        cardMatchEvents.put(EventIapAttempt, "wtnvbl");
        cardMatchEvents.put(EventPuzzleStart, "xnbmvl");
        cardMatchEvents.put(EventPuzzleClear, "w73nxm");
        cardMatchEvents.put(EventPuzzleFail, "9ipylw");
        cardMatchEvents.put(EventBannerAdPlacement, "yvuzkq");
        cardMatchEvents.put(EventInterstitialAdPlacement, "qh6qw4");
        cardMatchEvents.put(EventRewardedAdPlacement, "poipkx");
        eventsTokenMap.put("com.jigsaw.solitaire.card.match.puzzle", cardMatchEvents);
        Map<String, String> hexaawayEvents = new HashMap<>();
        hexaawayEvents.put(EventInstall, "awhqii");
        hexaawayEvents.put(EventDau, "7eaf0e");
        hexaawayEvents.put(EventPurchase, "7ln1lf");
        hexaawayEvents.put(EventIapAttempt, "o3on76");
        hexaawayEvents.put(EventPuzzleStart, "q796wq");
        hexaawayEvents.put(EventPuzzleClear, "6zehte");
        hexaawayEvents.put(EventPuzzleFail, "bqhjo9");
        hexaawayEvents.put(EventBannerAdPlacement, "ibmgca");
        hexaawayEvents.put(EventInterstitialAdPlacement, "y0jmnu");
        hexaawayEvents.put(EventRewardedAdPlacement, "ixfaem");
        // hexaawayEvents is the other map, besides bibleEvents, that carries power-up tokens.
        hexaawayEvents.put(EventPowerUp1Used, "5gghfz");
        hexaawayEvents.put(EventPowerUp2Used, "ko4xjr");
        hexaawayEvents.put(EventPowerUp3Used, "njgju3");
        eventsTokenMap.put("com.qtonz.hexaaway.arrow", hexaawayEvents);
        // colorEvents has no puzzle_fail entry. A fail lookup for this app returns null, while
        // puzzle start and clear resolve.
        Map<String, String> colorEvents = new HashMap<>();
        colorEvents.put(EventInstall, "2sx0c0");
        colorEvents.put(EventDau, "njfd2j");
        colorEvents.put(EventPurchase, "y9pr5j");
        colorEvents.put(EventIapAttempt, "4wbjex");
        colorEvents.put(EventPuzzleStart, "1c6xvg");
        colorEvents.put(EventPuzzleClear, "9xubjz");
        colorEvents.put(EventBannerAdPlacement, "x8gs4r");
        colorEvents.put(EventInterstitialAdPlacement, "lhtozs");
        colorEvents.put(EventRewardedAdPlacement, "6hpjwj");
        eventsTokenMap.put("com.nut.sort.colorsorting", colorEvents);
        // hexasortEvents holds only install, dau, purchase and iap_attempt. Every puzzle,
        // ad-placement and power-up name returns null for this app.
        Map<String, String> hexasortEvents = new HashMap<>();
        hexasortEvents.put(EventInstall, "n7kpoq");
        hexasortEvents.put(EventDau, "12yr27");
        hexasortEvents.put(EventPurchase, "nsut1j");
        hexasortEvents.put(EventIapAttempt, "vj9kwn");
        eventsTokenMap.put("com.hexasort.color.puzzle", hexasortEvents);
        // candySortEvents goes back to the full ten-name set. That set repeats for every map that
        // follows except nutsortPuzzleEvents.
        Map<String, String> candySortEvents = new HashMap<>();
        candySortEvents.put(EventInstall, "zfck6r");
        candySortEvents.put(EventDau, "qverls");
        candySortEvents.put(EventPurchase, "l2fbzi");
        candySortEvents.put(EventIapAttempt, "9mg3fa");
        candySortEvents.put(EventPuzzleStart, "si474u");
        candySortEvents.put(EventPuzzleClear, "kuqyu0");
        candySortEvents.put(EventPuzzleFail, "cq98iq");
        candySortEvents.put(EventBannerAdPlacement, "mjgj2h");
        candySortEvents.put(EventInterstitialAdPlacement, "igufmv");
        candySortEvents.put(EventRewardedAdPlacement, "8zmmk9");
        eventsTokenMap.put("com.gamestown.candy.sortgames", candySortEvents);
        Map<String, String> puzzleMergeEvents = new HashMap<>();
        puzzleMergeEvents.put(EventInstall, "myar5m");
        puzzleMergeEvents.put(EventDau, "kamrs0");
        puzzleMergeEvents.put(EventPurchase, "s3t9rr");
        puzzleMergeEvents.put(EventIapAttempt, "seqbcg");
        puzzleMergeEvents.put(EventPuzzleStart, "gwxo5m");
        puzzleMergeEvents.put(EventPuzzleClear, "old1xf");
        puzzleMergeEvents.put(EventPuzzleFail, "uf0z5b");
        puzzleMergeEvents.put(EventBannerAdPlacement, "bl7h1w");
        puzzleMergeEvents.put(EventInterstitialAdPlacement, "nvxzlk");
        puzzleMergeEvents.put(EventRewardedAdPlacement, "trqfqv");
        eventsTokenMap.put("com.dravorio.merge.games", puzzleMergeEvents);
        Map<String, String> mergePuzzleEvents = new HashMap<>();
        mergePuzzleEvents.put(EventInstall, "xr5ohu");
        mergePuzzleEvents.put(EventDau, "r6b60e");
        mergePuzzleEvents.put(EventPurchase, "iadmbc");
        mergePuzzleEvents.put(EventIapAttempt, "xlta8r");
        mergePuzzleEvents.put(EventPuzzleStart, "9nt00i");
        mergePuzzleEvents.put(EventPuzzleClear, "7hz7fd");
        mergePuzzleEvents.put(EventPuzzleFail, "4kcw5v");
        mergePuzzleEvents.put(EventBannerAdPlacement, "ivgehj");
        mergePuzzleEvents.put(EventInterstitialAdPlacement, "waeype");
        mergePuzzleEvents.put(EventRewardedAdPlacement, "q82f74");
        eventsTokenMap.put("com.gt.mergegames.mergepuzzle", mergePuzzleEvents);
        Map<String, String> magicMergeEvents = new HashMap<>();
        magicMergeEvents.put(EventInstall, "3gcwvb");
        magicMergeEvents.put(EventDau, "mdhsqp");
        magicMergeEvents.put(EventPurchase, "fa5wph");
        magicMergeEvents.put(EventIapAttempt, "1peh4r");
        magicMergeEvents.put(EventPuzzleStart, "dlcg92");
        magicMergeEvents.put(EventPuzzleClear, "kkpp5o");
        magicMergeEvents.put(EventPuzzleFail, "lnfwng");
        magicMergeEvents.put(EventBannerAdPlacement, "n23okn");
        magicMergeEvents.put(EventInterstitialAdPlacement, "jemgjh");
        magicMergeEvents.put(EventRewardedAdPlacement, "jbuwwd");
        eventsTokenMap.put("com.gamestown.magic.merge.puzzle", magicMergeEvents);
        Map<String, String> mysteryMergeEvents = new HashMap<>();
        mysteryMergeEvents.put(EventInstall, "i5x4wt");
        mysteryMergeEvents.put(EventDau, "vz3xaj");
        mysteryMergeEvents.put(EventPurchase, "xj9js5");
        mysteryMergeEvents.put(EventIapAttempt, "in8cl2");
        mysteryMergeEvents.put(EventPuzzleStart, "ogswt4");
        mysteryMergeEvents.put(EventPuzzleClear, "jfe4om");
        mysteryMergeEvents.put(EventPuzzleFail, "fm5plo");
        mysteryMergeEvents.put(EventBannerAdPlacement, "7851o9");
        mysteryMergeEvents.put(EventInterstitialAdPlacement, "ab3tv2");
        mysteryMergeEvents.put(EventRewardedAdPlacement, "pvrftm");
        eventsTokenMap.put("com.appguruz.sherlock.mysterymerge", mysteryMergeEvents);
        Map<String, String> mergetownEvents = new HashMap<>();
        mergetownEvents.put(EventInstall, "fs1fwm");
        mergetownEvents.put(EventDau, "r9x9dm");
        mergetownEvents.put(EventPurchase, "m0pwbc");
        mergetownEvents.put(EventIapAttempt, "bpaz07");
        mergetownEvents.put(EventPuzzleStart, "s99us3");
        mergetownEvents.put(EventPuzzleClear, "dgt9e1");
        mergetownEvents.put(EventPuzzleFail, "8zqs8f");
        mergetownEvents.put(EventBannerAdPlacement, "okcs2h");
        mergetownEvents.put(EventInterstitialAdPlacement, "5fenns");
        mergetownEvents.put(EventRewardedAdPlacement, "wf7cv3");
        eventsTokenMap.put("com.beachside.mergetown", mergetownEvents);
        Map<String, String> mergeHometownEvents = new HashMap<>();
        mergeHometownEvents.put(EventInstall, "gvm20c");
        mergeHometownEvents.put(EventDau, "7ju7yq");
        mergeHometownEvents.put(EventPurchase, "jzxayv");
        mergeHometownEvents.put(EventIapAttempt, "ch0m2i");
        mergeHometownEvents.put(EventPuzzleStart, "yg3jpi");
        mergeHometownEvents.put(EventPuzzleClear, "eu3sy9");
        mergeHometownEvents.put(EventPuzzleFail, "fvqcm2");
        mergeHometownEvents.put(EventBannerAdPlacement, "j2nv4r");
        mergeHometownEvents.put(EventInterstitialAdPlacement, "f3bjvq");
        mergeHometownEvents.put(EventRewardedAdPlacement, "1ixaqv");
        eventsTokenMap.put("com.merge.hometown", mergeHometownEvents);
        Map<String, String> blockJamEvents = new HashMap<>();
        blockJamEvents.put(EventInstall, "po8n7o");
        blockJamEvents.put(EventDau, "w96xny");
        blockJamEvents.put(EventPurchase, "l71zu9");
        blockJamEvents.put(EventIapAttempt, "g5jhor");
        blockJamEvents.put(EventPuzzleStart, "rsf7nl");
        blockJamEvents.put(EventPuzzleClear, "b404n9");
        blockJamEvents.put(EventPuzzleFail, "inw0hv");
        blockJamEvents.put(EventBannerAdPlacement, "2dstmm");
        blockJamEvents.put(EventInterstitialAdPlacement, "irrto0");
        blockJamEvents.put(EventRewardedAdPlacement, "lgde48");
        eventsTokenMap.put("com.threadcolor.blockjampuzzle", blockJamEvents);
        Map<String, String> bibleMergeEvents = new HashMap<>();
        bibleMergeEvents.put(EventInstall, "1zohbd");
        bibleMergeEvents.put(EventDau, "6o6hsg");
        bibleMergeEvents.put(EventPurchase, "b85yie");
        bibleMergeEvents.put(EventIapAttempt, "y0xclg");
        bibleMergeEvents.put(EventPuzzleStart, "5d7jb9");
        bibleMergeEvents.put(EventPuzzleClear, "414859");
        bibleMergeEvents.put(EventPuzzleFail, "ot110g");
        bibleMergeEvents.put(EventBannerAdPlacement, "z5is2h");
        bibleMergeEvents.put(EventInterstitialAdPlacement, "7i3a4d");
        bibleMergeEvents.put(EventRewardedAdPlacement, "tezm8p");
        eventsTokenMap.put("com.gamestown.bible.mergegames", bibleMergeEvents);
        // nutsortPuzzleEvents, like colorEvents, has no puzzle_fail entry and keeps the other nine
        // names.
        Map<String, String> nutsortPuzzleEvents = new HashMap<>();
        nutsortPuzzleEvents.put(EventInstall, "cwnhw6");
        nutsortPuzzleEvents.put(EventDau, "xlko9e");
        nutsortPuzzleEvents.put(EventPurchase, "lcwu56");
        nutsortPuzzleEvents.put(EventIapAttempt, "bc5hkd");
        nutsortPuzzleEvents.put(EventPuzzleStart, "8gcoxi");
        nutsortPuzzleEvents.put(EventPuzzleClear, "bhrv6f");
        nutsortPuzzleEvents.put(EventBannerAdPlacement, "3kbc2d");
        nutsortPuzzleEvents.put(EventInterstitialAdPlacement, "8tcy59");
        nutsortPuzzleEvents.put(EventRewardedAdPlacement, "safwvq");
        eventsTokenMap.put("com.appguruz.nutsort.puzzle", nutsortPuzzleEvents);
        // solitairePicsEvents is the last base map and has the full ten-name set.
        Map<String, String> solitairePicsEvents = new HashMap<>();
        solitairePicsEvents.put(EventInstall, "ccakv0");
        solitairePicsEvents.put(EventDau, "49sape");
        solitairePicsEvents.put(EventPurchase, "ws8px4");
        solitairePicsEvents.put(EventIapAttempt, "d5r4sx");
        solitairePicsEvents.put(EventPuzzleStart, "ow6tw7");
        solitairePicsEvents.put(EventPuzzleClear, "idjo2l");
        solitairePicsEvents.put(EventPuzzleFail, "lixzbv");
        solitairePicsEvents.put(EventBannerAdPlacement, "nti5wy");
        solitairePicsEvents.put(EventInterstitialAdPlacement, "bnt9it");
        solitairePicsEvents.put(EventRewardedAdPlacement, "967fc9");
        eventsTokenMap.put("com.appguruz.solitaire.pics.associations", solitairePicsEvents);
        // Only the outer map is wrapped. The inner maps that get returns are the HashMaps built
        // above, so a write through one of them is not blocked and changes that app's table for
        // the rest of the process.
        AdjustBaseEventsTokenMap = Collections.unmodifiableMap(eventsTokenMap);

        // In the cohort LTV table every app gets the same four keys and only the tokens differ.
        // The thresholds that checkAndFireCohortBasedLtvEvents checks are therefore the same for
        // all apps.
        Map<String, Map<String, String>> cohortBasedLtvEventsTokenMap = new HashMap<>();
        // All four keys use day limit 2, and the revenue thresholds step through 0.5, 0.75, 1 and
        // 1.5. A user who meets a higher threshold also meets every lower one in the same call, so
        // qualifying events come in nested groups.
        Map<String, String> cohortBibleEvents = new HashMap<>();
        cohortBibleEvents.put(EventD2Ltv50Cents, "tdssct");
        cohortBibleEvents.put(EventD2Ltv75Cents, "fq6gut");
        cohortBibleEvents.put(EventD2Ltv100Cents, "gdxf1r");
        cohortBibleEvents.put(EventD2Ltv150Cents, "vy4xfp");
        cohortBasedLtvEventsTokenMap.put("com.qtonz.bible.tile.match", cohortBibleEvents);
        Map<String, String> cohortFindDifferenceEvents = new HashMap<>();
        cohortFindDifferenceEvents.put(EventD2Ltv50Cents, "59f9ty");
        cohortFindDifferenceEvents.put(EventD2Ltv75Cents, "5kocoa");
        cohortFindDifferenceEvents.put(EventD2Ltv100Cents, "lsezuk");
        cohortFindDifferenceEvents.put(EventD2Ltv150Cents, "swg3fv");
        cohortBasedLtvEventsTokenMap.put("com.dravorio.game.find.the.difference.find.and.spot.change", cohortFindDifferenceEvents);
        Map<String, String> cohortClosetEvents = new HashMap<>();
        cohortClosetEvents.put(EventD2Ltv50Cents, "mf2ahg");
        cohortClosetEvents.put(EventD2Ltv75Cents, "4jqnca");
        cohortClosetEvents.put(EventD2Ltv100Cents, "i7ryk7");
        cohortClosetEvents.put(EventD2Ltv150Cents, "7e7pzt");
        cohortBasedLtvEventsTokenMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", cohortClosetEvents);
        Map<String, String> cohortMatchQuestEvents = new HashMap<>();
        cohortMatchQuestEvents.put(EventD2Ltv50Cents, "ip06nl");
        cohortMatchQuestEvents.put(EventD2Ltv75Cents, "lwdtjj");
        cohortMatchQuestEvents.put(EventD2Ltv100Cents, "ivpo3k");
        cohortMatchQuestEvents.put(EventD2Ltv150Cents, "1wpjmq");
        cohortBasedLtvEventsTokenMap.put("com.qtonz.match.quest", cohortMatchQuestEvents);
        Map<String, String> cohortSpotHiddenObjectsEvents = new HashMap<>();
        cohortSpotHiddenObjectsEvents.put(EventD2Ltv50Cents, "6jg7sg");
        cohortSpotHiddenObjectsEvents.put(EventD2Ltv75Cents, "z211ph");
        cohortSpotHiddenObjectsEvents.put(EventD2Ltv100Cents, "ypmp58");
        cohortSpotHiddenObjectsEvents.put(EventD2Ltv150Cents, "vqicnm");
        cohortBasedLtvEventsTokenMap.put("com.find.seek.spot.hidden.objects.story", cohortSpotHiddenObjectsEvents);
        Map<String, String> cohortCardMatchEvents = new HashMap<>();
        cohortCardMatchEvents.put(EventD2Ltv50Cents, "wi9bhl");
        cohortCardMatchEvents.put(EventD2Ltv75Cents, "v9tho2");
        cohortCardMatchEvents.put(EventD2Ltv100Cents, "8k78hz");
        cohortCardMatchEvents.put(EventD2Ltv150Cents, "u8lrqg");
        cohortBasedLtvEventsTokenMap.put("com.jigsaw.solitaire.card.match.puzzle", cohortCardMatchEvents);
        Map<String, String> cohortHexaawayEvents = new HashMap<>();
        cohortHexaawayEvents.put(EventD2Ltv50Cents, "urtcth");
        cohortHexaawayEvents.put(EventD2Ltv75Cents, "ydg851");
        cohortHexaawayEvents.put(EventD2Ltv100Cents, "y4e68g");
        cohortHexaawayEvents.put(EventD2Ltv150Cents, "k3j26c");
        cohortBasedLtvEventsTokenMap.put("com.qtonz.hexaaway.arrow", cohortHexaawayEvents);
        Map<String, String> cohortColorSortEvents = new HashMap<>();
        cohortColorSortEvents.put(EventD2Ltv50Cents, "ejfzpc");
        cohortColorSortEvents.put(EventD2Ltv75Cents, "a8uo7k");
        cohortColorSortEvents.put(EventD2Ltv100Cents, "xirbws");
        cohortColorSortEvents.put(EventD2Ltv150Cents, "bqrobl");
        cohortBasedLtvEventsTokenMap.put("com.nut.sort.colorsorting", cohortColorSortEvents);
        Map<String, String> cohortHexasortEvents = new HashMap<>();
        cohortHexasortEvents.put(EventD2Ltv50Cents, "n1nhfr");
        cohortHexasortEvents.put(EventD2Ltv75Cents, "jpoxy9");
        cohortHexasortEvents.put(EventD2Ltv100Cents, "ap2ljg");
        cohortHexasortEvents.put(EventD2Ltv150Cents, "hn0e3s");
        cohortBasedLtvEventsTokenMap.put("com.hexasort.color.puzzle", cohortHexasortEvents);
        Map<String, String> cohortCandySortEvents = new HashMap<>();
        cohortCandySortEvents.put(EventD2Ltv50Cents, "ieu5ip");
        cohortCandySortEvents.put(EventD2Ltv75Cents, "w89no9");
        cohortCandySortEvents.put(EventD2Ltv100Cents, "2yplcx");
        cohortCandySortEvents.put(EventD2Ltv150Cents, "316kgw");
        cohortBasedLtvEventsTokenMap.put("com.gamestown.candy.sortgames", cohortCandySortEvents);
        Map<String, String> cohortPuzzleMergeEvents = new HashMap<>();
        cohortPuzzleMergeEvents.put(EventD2Ltv50Cents, "wi3hli");
        cohortPuzzleMergeEvents.put(EventD2Ltv75Cents, "pyeftu");
        cohortPuzzleMergeEvents.put(EventD2Ltv100Cents, "w6nrmp");
        cohortPuzzleMergeEvents.put(EventD2Ltv150Cents, "yynw5n");
        cohortBasedLtvEventsTokenMap.put("com.dravorio.merge.games", cohortPuzzleMergeEvents);
        Map<String, String> cohortMergePuzzleEvents = new HashMap<>();
        cohortMergePuzzleEvents.put(EventD2Ltv50Cents, "2xr4ri");
        cohortMergePuzzleEvents.put(EventD2Ltv75Cents, "bkqo9w");
        cohortMergePuzzleEvents.put(EventD2Ltv100Cents, "7rpwvi");
        cohortMergePuzzleEvents.put(EventD2Ltv150Cents, "rc5y23");
        cohortBasedLtvEventsTokenMap.put("com.gt.mergegames.mergepuzzle", cohortMergePuzzleEvents);
        Map<String, String> cohortMagicMergeEvents = new HashMap<>();
        cohortMagicMergeEvents.put(EventD2Ltv50Cents, "3p24gs");
        cohortMagicMergeEvents.put(EventD2Ltv75Cents, "btspss");
        cohortMagicMergeEvents.put(EventD2Ltv100Cents, "1hquh2");
        cohortMagicMergeEvents.put(EventD2Ltv150Cents, "ilabon");
        cohortBasedLtvEventsTokenMap.put("com.gamestown.magic.merge.puzzle", cohortMagicMergeEvents);
        Map<String, String> cohortMysteryMergeEvents = new HashMap<>();
        cohortMysteryMergeEvents.put(EventD2Ltv50Cents, "ubv2zx");
        cohortMysteryMergeEvents.put(EventD2Ltv75Cents, "89wv5j");
        cohortMysteryMergeEvents.put(EventD2Ltv100Cents, "aw5p5q");
        cohortMysteryMergeEvents.put(EventD2Ltv150Cents, "y98eqn");
        cohortBasedLtvEventsTokenMap.put("com.appguruz.sherlock.mysterymerge", cohortMysteryMergeEvents);
        Map<String, String> cohortMergetownEvents = new HashMap<>();
        cohortMergetownEvents.put(EventD2Ltv50Cents, "g6z6uz");
        cohortMergetownEvents.put(EventD2Ltv75Cents, "pmggpz");
        cohortMergetownEvents.put(EventD2Ltv100Cents, "9l7o5r");
        cohortMergetownEvents.put(EventD2Ltv150Cents, "bd8nic");
        cohortBasedLtvEventsTokenMap.put("com.beachside.mergetown", cohortMergetownEvents);
        Map<String, String> cohortMergeHometownEvents = new HashMap<>();
        cohortMergeHometownEvents.put(EventD2Ltv50Cents, "fqve6r");
        cohortMergeHometownEvents.put(EventD2Ltv75Cents, "wp06oj");
        cohortMergeHometownEvents.put(EventD2Ltv100Cents, "1431a7");
        cohortMergeHometownEvents.put(EventD2Ltv150Cents, "616b1a");
        cohortBasedLtvEventsTokenMap.put("com.merge.hometown", cohortMergeHometownEvents);
        Map<String, String> cohortBlockJamEvents = new HashMap<>();
        cohortBlockJamEvents.put(EventD2Ltv50Cents, "t496od");
        cohortBlockJamEvents.put(EventD2Ltv75Cents, "6db8s1");
        cohortBlockJamEvents.put(EventD2Ltv100Cents, "1b2cp0");
        cohortBlockJamEvents.put(EventD2Ltv150Cents, "xm7w0t");
        cohortBasedLtvEventsTokenMap.put("com.threadcolor.blockjampuzzle", cohortBlockJamEvents);
        Map<String, String> cohortBibleMergeEvents = new HashMap<>();
        cohortBibleMergeEvents.put(EventD2Ltv50Cents, "p5xbs5");
        cohortBibleMergeEvents.put(EventD2Ltv75Cents, "kjc6g6");
        cohortBibleMergeEvents.put(EventD2Ltv100Cents, "crt4i4");
        cohortBibleMergeEvents.put(EventD2Ltv150Cents, "cgpxg7");
        cohortBasedLtvEventsTokenMap.put("com.gamestown.bible.mergegames", cohortBibleMergeEvents);
        Map<String, String> cohortNutsortPuzzleEvents = new HashMap<>();
        cohortNutsortPuzzleEvents.put(EventD2Ltv50Cents, "oxxk6t");
        cohortNutsortPuzzleEvents.put(EventD2Ltv75Cents, "ort7jj");
        cohortNutsortPuzzleEvents.put(EventD2Ltv100Cents, "bdsuet");
        cohortNutsortPuzzleEvents.put(EventD2Ltv150Cents, "vu2tye");
        cohortBasedLtvEventsTokenMap.put("com.appguruz.nutsort.puzzle", cohortNutsortPuzzleEvents);
        Map<String, String> cohortSolitairePicsEvents = new HashMap<>();
        cohortSolitairePicsEvents.put(EventD2Ltv50Cents, "sn419k");
        cohortSolitairePicsEvents.put(EventD2Ltv75Cents, "rtkbri");
        cohortSolitairePicsEvents.put(EventD2Ltv100Cents, "ddykj4");
        cohortSolitairePicsEvents.put(EventD2Ltv150Cents, "ccbxup");
        cohortBasedLtvEventsTokenMap.put("com.appguruz.solitaire.pics.associations", cohortSolitairePicsEvents);
        // As with the base table, only the outer map is wrapped; the inner cohort maps are the
        // plain HashMaps built above.
        AdjustCohortLtvEventsTokenMap = Collections.unmodifiableMap(cohortBasedLtvEventsTokenMap);

        // In the level-complete table all twenty inner maps carry the same thirteen level keys,
        // from 5 to 100.
        Map<String, Map<String, String>> levelCompleteEventsTokenMap = new HashMap<>();
        // The keys are inserted in ascending level order, but HashMap does not keep insertion
        // order and no code here iterates these maps, so the order has no effect.
        Map<String, String> levelBibleEvents = new HashMap<>();
        levelBibleEvents.put(EventLevelComplete5, "uc6x6p");
        levelBibleEvents.put(EventLevelComplete10, "1tz343");
        levelBibleEvents.put(EventLevelComplete15, "tdnutq");
        levelBibleEvents.put(EventLevelComplete20, "lhabik");
        levelBibleEvents.put(EventLevelComplete25, "39w4ql");
        levelBibleEvents.put(EventLevelComplete30, "asdqmx");
        levelBibleEvents.put(EventLevelComplete40, "hfkc86");
        levelBibleEvents.put(EventLevelComplete50, "m3t7dc");
        levelBibleEvents.put(EventLevelComplete60, "labuim");
        levelBibleEvents.put(EventLevelComplete70, "r3rnso");
        levelBibleEvents.put(EventLevelComplete80, "9pjr06");
        levelBibleEvents.put(EventLevelComplete90, "j34kb4");
        levelBibleEvents.put(EventLevelComplete100, "cguz1h");
        levelCompleteEventsTokenMap.put("com.qtonz.bible.tile.match", levelBibleEvents);
        Map<String, String> levelFindDifferenceEvents = new HashMap<>();
        levelFindDifferenceEvents.put(EventLevelComplete5, "nicqm8");
        levelFindDifferenceEvents.put(EventLevelComplete10, "avykab");
        levelFindDifferenceEvents.put(EventLevelComplete15, "rzk8lw");
        levelFindDifferenceEvents.put(EventLevelComplete20, "l1vtmg");
        levelFindDifferenceEvents.put(EventLevelComplete25, "8k0y4s");
        levelFindDifferenceEvents.put(EventLevelComplete30, "3q2jbq");
        levelFindDifferenceEvents.put(EventLevelComplete40, "gc77x3");
        levelFindDifferenceEvents.put(EventLevelComplete50, "y6fhqh");
        levelFindDifferenceEvents.put(EventLevelComplete60, "x83ip5");
        levelFindDifferenceEvents.put(EventLevelComplete70, "r1z921");
        levelFindDifferenceEvents.put(EventLevelComplete80, "2vdr6u");
        levelFindDifferenceEvents.put(EventLevelComplete90, "ng9q48");
        levelFindDifferenceEvents.put(EventLevelComplete100, "w1emyn");
        levelCompleteEventsTokenMap.put("com.dravorio.game.find.the.difference.find.and.spot.change", levelFindDifferenceEvents);
        Map<String, String> levelClosetEvents = new HashMap<>();
        levelClosetEvents.put(EventLevelComplete5, "r360r8");
        levelClosetEvents.put(EventLevelComplete10, "75xjx0");
        levelClosetEvents.put(EventLevelComplete15, "nmlmtt");
        levelClosetEvents.put(EventLevelComplete20, "msbjua");
        levelClosetEvents.put(EventLevelComplete25, "ha9b0z");
        levelClosetEvents.put(EventLevelComplete30, "q4d4bz");
        levelClosetEvents.put(EventLevelComplete40, "aizvak");
        levelClosetEvents.put(EventLevelComplete50, "8b6i3a");
        levelClosetEvents.put(EventLevelComplete60, "9ibgvh");
        levelClosetEvents.put(EventLevelComplete70, "kbynzo");
        levelClosetEvents.put(EventLevelComplete80, "v2cswk");
        levelClosetEvents.put(EventLevelComplete90, "8f88bd");
        levelClosetEvents.put(EventLevelComplete100, "9cggjd");
        levelCompleteEventsTokenMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", levelClosetEvents);
        Map<String, String> levelMatchQuestEvents = new HashMap<>();
        levelMatchQuestEvents.put(EventLevelComplete5, "873qnf");
        levelMatchQuestEvents.put(EventLevelComplete10, "yu9ox3");
        levelMatchQuestEvents.put(EventLevelComplete15, "rzanof");
        levelMatchQuestEvents.put(EventLevelComplete20, "uo0oic");
        levelMatchQuestEvents.put(EventLevelComplete25, "ki138c");
        levelMatchQuestEvents.put(EventLevelComplete30, "scha8i");
        levelMatchQuestEvents.put(EventLevelComplete40, "bzp4re");
        levelMatchQuestEvents.put(EventLevelComplete50, "d2871x");
        levelMatchQuestEvents.put(EventLevelComplete60, "adfu5f");
        levelMatchQuestEvents.put(EventLevelComplete70, "40mikx");
        levelMatchQuestEvents.put(EventLevelComplete80, "ok06vv");
        levelMatchQuestEvents.put(EventLevelComplete90, "mud4to");
        levelMatchQuestEvents.put(EventLevelComplete100, "4i2k1t");
        levelCompleteEventsTokenMap.put("com.qtonz.match.quest", levelMatchQuestEvents);
        Map<String, String> levelSpotHiddenObjectsEvents = new HashMap<>();
        levelSpotHiddenObjectsEvents.put(EventLevelComplete5, "orpgk3");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete10, "shbmu4");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete15, "y5jryz");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete20, "qxcvht");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete25, "8x2o9i");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete30, "og28ha");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete40, "32nsya");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete50, "4x2zai");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete60, "jk591r");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete70, "dnyrt3");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete80, "wx161o");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete90, "fu0780");
        levelSpotHiddenObjectsEvents.put(EventLevelComplete100, "cjwyux");
        levelCompleteEventsTokenMap.put("com.find.seek.spot.hidden.objects.story", levelSpotHiddenObjectsEvents);
        Map<String, String> levelCardMatchEvents = new HashMap<>();
        levelCardMatchEvents.put(EventLevelComplete5, "1hrgc3");
        levelCardMatchEvents.put(EventLevelComplete10, "lr6r6z");
        levelCardMatchEvents.put(EventLevelComplete15, "yrpdpv");
        levelCardMatchEvents.put(EventLevelComplete20, "yhuodi");
        levelCardMatchEvents.put(EventLevelComplete25, "uhpszj");
        levelCardMatchEvents.put(EventLevelComplete30, "lajxx2");
        levelCardMatchEvents.put(EventLevelComplete40, "r9imlp");
        levelCardMatchEvents.put(EventLevelComplete50, "3s5dev");
        levelCardMatchEvents.put(EventLevelComplete60, "murklv");
        levelCardMatchEvents.put(EventLevelComplete70, "6gdlqc");
        levelCardMatchEvents.put(EventLevelComplete80, "emkd7n");
        levelCardMatchEvents.put(EventLevelComplete90, "87f3xy");
        levelCardMatchEvents.put(EventLevelComplete100, "pb98gm");
        levelCompleteEventsTokenMap.put("com.jigsaw.solitaire.card.match.puzzle", levelCardMatchEvents);
        Map<String, String> levelHexaawayEvents = new HashMap<>();
        levelHexaawayEvents.put(EventLevelComplete5, "31djm2");
        levelHexaawayEvents.put(EventLevelComplete10, "bj1qn0");
        levelHexaawayEvents.put(EventLevelComplete15, "ps0maq");
        levelHexaawayEvents.put(EventLevelComplete20, "s7af9r");
        levelHexaawayEvents.put(EventLevelComplete25, "mvc634");
        levelHexaawayEvents.put(EventLevelComplete30, "in7jfw");
        levelHexaawayEvents.put(EventLevelComplete40, "hnqx8w");
        levelHexaawayEvents.put(EventLevelComplete50, "6gnq4b");
        levelHexaawayEvents.put(EventLevelComplete60, "ivv2by");
        levelHexaawayEvents.put(EventLevelComplete70, "15qcxh");
        levelHexaawayEvents.put(EventLevelComplete80, "iozfv7");
        levelHexaawayEvents.put(EventLevelComplete90, "k1mnuz");
        levelHexaawayEvents.put(EventLevelComplete100, "thjttg");
        levelCompleteEventsTokenMap.put("com.qtonz.hexaaway.arrow", levelHexaawayEvents);
        Map<String, String> levelColorSortEvents = new HashMap<>();
        levelColorSortEvents.put(EventLevelComplete5, "3bm23n");
        levelColorSortEvents.put(EventLevelComplete10, "u4nrv2");
        levelColorSortEvents.put(EventLevelComplete15, "z8tt67");
        levelColorSortEvents.put(EventLevelComplete20, "vkevg4");
        levelColorSortEvents.put(EventLevelComplete25, "lsryhb");
        levelColorSortEvents.put(EventLevelComplete30, "55b09g");
        levelColorSortEvents.put(EventLevelComplete40, "g0eyy9");
        levelColorSortEvents.put(EventLevelComplete50, "8rj469");
        levelColorSortEvents.put(EventLevelComplete60, "k5686v");
        levelColorSortEvents.put(EventLevelComplete70, "hmouqj");
        levelColorSortEvents.put(EventLevelComplete80, "tcsthm");
        levelColorSortEvents.put(EventLevelComplete90, "ce94cn");
        levelColorSortEvents.put(EventLevelComplete100, "atpp67");
        levelCompleteEventsTokenMap.put("com.nut.sort.colorsorting", levelColorSortEvents);
        // The level table has all thirteen levels for this app even though hexasortEvents has no
        // puzzle events. The tables are independent, and an app can resolve level tokens while its
        // puzzle lookups return null.
        Map<String, String> levelHexasortEvents = new HashMap<>();
        levelHexasortEvents.put(EventLevelComplete5, "q9pk4x");
        levelHexasortEvents.put(EventLevelComplete10, "3ollzy");
        levelHexasortEvents.put(EventLevelComplete15, "2wlb6n");
        levelHexasortEvents.put(EventLevelComplete20, "q0bjzo");
        levelHexasortEvents.put(EventLevelComplete25, "uaibih");
        levelHexasortEvents.put(EventLevelComplete30, "f1rcx5");
        levelHexasortEvents.put(EventLevelComplete40, "9do1o8");
        levelHexasortEvents.put(EventLevelComplete50, "ukobjl");
        levelHexasortEvents.put(EventLevelComplete60, "t8th78");
        levelHexasortEvents.put(EventLevelComplete70, "dnd04a");
        levelHexasortEvents.put(EventLevelComplete80, "27ekgd");
        levelHexasortEvents.put(EventLevelComplete90, "ndn5lq");
        levelHexasortEvents.put(EventLevelComplete100, "t0udz4");
        levelCompleteEventsTokenMap.put("com.hexasort.color.puzzle", levelHexasortEvents);
        Map<String, String> levelCandySortEvents = new HashMap<>();
        levelCandySortEvents.put(EventLevelComplete5, "peptd1");
        levelCandySortEvents.put(EventLevelComplete10, "53ju77");
        levelCandySortEvents.put(EventLevelComplete15, "86ryuz");
        levelCandySortEvents.put(EventLevelComplete20, "p3g80q");
        levelCandySortEvents.put(EventLevelComplete25, "68lrqz");
        levelCandySortEvents.put(EventLevelComplete30, "lmx1t6");
        levelCandySortEvents.put(EventLevelComplete40, "2sh1sv");
        levelCandySortEvents.put(EventLevelComplete50, "kfhu8j");
        levelCandySortEvents.put(EventLevelComplete60, "igh70j");
        levelCandySortEvents.put(EventLevelComplete70, "hkywsc");
        levelCandySortEvents.put(EventLevelComplete80, "2gq837");
        levelCandySortEvents.put(EventLevelComplete90, "3hgz9n");
        levelCandySortEvents.put(EventLevelComplete100, "k24vyc");
        levelCompleteEventsTokenMap.put("com.gamestown.candy.sortgames", levelCandySortEvents);
        Map<String, String> levelPuzzleMergeEvents = new HashMap<>();
        levelPuzzleMergeEvents.put(EventLevelComplete5, "4nihke");
        levelPuzzleMergeEvents.put(EventLevelComplete10, "61g1iw");
        levelPuzzleMergeEvents.put(EventLevelComplete15, "u5s8ip");
        levelPuzzleMergeEvents.put(EventLevelComplete20, "ni5oj8");
        levelPuzzleMergeEvents.put(EventLevelComplete25, "2h1oh7");
        levelPuzzleMergeEvents.put(EventLevelComplete30, "3ubft8");
        levelPuzzleMergeEvents.put(EventLevelComplete40, "o2qhwi");
        levelPuzzleMergeEvents.put(EventLevelComplete50, "7ifqr3");
        levelPuzzleMergeEvents.put(EventLevelComplete60, "9e5njj");
        levelPuzzleMergeEvents.put(EventLevelComplete70, "hr8sfb");
        levelPuzzleMergeEvents.put(EventLevelComplete80, "j08zeh");
        levelPuzzleMergeEvents.put(EventLevelComplete90, "fgnplj");
        levelPuzzleMergeEvents.put(EventLevelComplete100, "2r9ath");
        levelCompleteEventsTokenMap.put("com.dravorio.merge.games", levelPuzzleMergeEvents);
        Map<String, String> levelMergePuzzleEvents = new HashMap<>();
        levelMergePuzzleEvents.put(EventLevelComplete5, "ygi4h4");
        levelMergePuzzleEvents.put(EventLevelComplete10, "gc7omf");
        levelMergePuzzleEvents.put(EventLevelComplete15, "xsi9fw");
        levelMergePuzzleEvents.put(EventLevelComplete20, "wyp4ra");
        levelMergePuzzleEvents.put(EventLevelComplete25, "vmh064");
        levelMergePuzzleEvents.put(EventLevelComplete30, "z8ppnj");
        levelMergePuzzleEvents.put(EventLevelComplete40, "v05llp");
        levelMergePuzzleEvents.put(EventLevelComplete50, "qlcv1y");
        levelMergePuzzleEvents.put(EventLevelComplete60, "9xqg46");
        levelMergePuzzleEvents.put(EventLevelComplete70, "qrrdh0");
        levelMergePuzzleEvents.put(EventLevelComplete80, "50qswo");
        levelMergePuzzleEvents.put(EventLevelComplete90, "oqwix8");
        levelMergePuzzleEvents.put(EventLevelComplete100, "dj2zgy");
        levelCompleteEventsTokenMap.put("com.gt.mergegames.mergepuzzle", levelMergePuzzleEvents);
        Map<String, String> levelMagicMergeEvents = new HashMap<>();
        levelMagicMergeEvents.put(EventLevelComplete5, "6wvcf1");
        levelMagicMergeEvents.put(EventLevelComplete10, "t1985c");
        levelMagicMergeEvents.put(EventLevelComplete15, "xw2vc5");
        levelMagicMergeEvents.put(EventLevelComplete20, "trznkm");
        levelMagicMergeEvents.put(EventLevelComplete25, "6os5el");
        levelMagicMergeEvents.put(EventLevelComplete30, "u3cgc9");
        levelMagicMergeEvents.put(EventLevelComplete40, "hiewcj");
        levelMagicMergeEvents.put(EventLevelComplete50, "covhxc");
        levelMagicMergeEvents.put(EventLevelComplete60, "cdynru");
        levelMagicMergeEvents.put(EventLevelComplete70, "1l1w7v");
        levelMagicMergeEvents.put(EventLevelComplete80, "19ef0b");
        levelMagicMergeEvents.put(EventLevelComplete90, "qkh0ld");
        levelMagicMergeEvents.put(EventLevelComplete100, "ehm0rl");
        levelCompleteEventsTokenMap.put("com.gamestown.magic.merge.puzzle", levelMagicMergeEvents);
        Map<String, String> levelMysteryMergeEvents = new HashMap<>();
        levelMysteryMergeEvents.put(EventLevelComplete5, "1ssb1m");
        levelMysteryMergeEvents.put(EventLevelComplete10, "dy6533");
        levelMysteryMergeEvents.put(EventLevelComplete15, "mrrtuq");
        levelMysteryMergeEvents.put(EventLevelComplete20, "27hotv");
        levelMysteryMergeEvents.put(EventLevelComplete25, "1s1avp");
        levelMysteryMergeEvents.put(EventLevelComplete30, "u4so8p");
        levelMysteryMergeEvents.put(EventLevelComplete40, "y4m5ht");
        levelMysteryMergeEvents.put(EventLevelComplete50, "lqpsvm");
        levelMysteryMergeEvents.put(EventLevelComplete60, "yggr53");
        levelMysteryMergeEvents.put(EventLevelComplete70, "px3sgg");
        levelMysteryMergeEvents.put(EventLevelComplete80, "12apcc");
        levelMysteryMergeEvents.put(EventLevelComplete90, "vue4sq");
        levelMysteryMergeEvents.put(EventLevelComplete100, "nk2l7t");
        levelCompleteEventsTokenMap.put("com.appguruz.sherlock.mysterymerge", levelMysteryMergeEvents);
        Map<String, String> levelMergetownEvents = new HashMap<>();
        levelMergetownEvents.put(EventLevelComplete5, "wflisq");
        levelMergetownEvents.put(EventLevelComplete10, "7c8oqy");
        levelMergetownEvents.put(EventLevelComplete15, "bbomu6");
        levelMergetownEvents.put(EventLevelComplete20, "oxypq9");
        levelMergetownEvents.put(EventLevelComplete25, "5d85sq");
        levelMergetownEvents.put(EventLevelComplete30, "byvjiy");
        levelMergetownEvents.put(EventLevelComplete40, "wlkyqm");
        levelMergetownEvents.put(EventLevelComplete50, "bog2ov");
        levelMergetownEvents.put(EventLevelComplete60, "mhayjl");
        levelMergetownEvents.put(EventLevelComplete70, "tckh0g");
        levelMergetownEvents.put(EventLevelComplete80, "kjgz9m");
        levelMergetownEvents.put(EventLevelComplete90, "rrgpss");
        levelMergetownEvents.put(EventLevelComplete100, "ub6i6u");
        levelCompleteEventsTokenMap.put("com.beachside.mergetown", levelMergetownEvents);
        Map<String, String> levelMergeHometownEvents = new HashMap<>();
        levelMergeHometownEvents.put(EventLevelComplete5, "ux76fv");
        levelMergeHometownEvents.put(EventLevelComplete10, "b8h4gh");
        levelMergeHometownEvents.put(EventLevelComplete15, "mfuh7v");
        levelMergeHometownEvents.put(EventLevelComplete20, "iqmiis");
        levelMergeHometownEvents.put(EventLevelComplete25, "x00oxt");
        levelMergeHometownEvents.put(EventLevelComplete30, "9eug3p");
        levelMergeHometownEvents.put(EventLevelComplete40, "aup1as");
        levelMergeHometownEvents.put(EventLevelComplete50, "hbh7kn");
        levelMergeHometownEvents.put(EventLevelComplete60, "xqiubv");
        levelMergeHometownEvents.put(EventLevelComplete70, "kt47pw");
        levelMergeHometownEvents.put(EventLevelComplete80, "mq88e2");
        levelMergeHometownEvents.put(EventLevelComplete90, "mk0o48");
        levelMergeHometownEvents.put(EventLevelComplete100, "iu1ii2");
        levelCompleteEventsTokenMap.put("com.merge.hometown", levelMergeHometownEvents);
        Map<String, String> levelBlockJamEvents = new HashMap<>();
        levelBlockJamEvents.put(EventLevelComplete5, "pyyux2");
        levelBlockJamEvents.put(EventLevelComplete10, "t96ahk");
        levelBlockJamEvents.put(EventLevelComplete15, "ublzqf");
        levelBlockJamEvents.put(EventLevelComplete20, "osuk26");
        levelBlockJamEvents.put(EventLevelComplete25, "4pi34t");
        levelBlockJamEvents.put(EventLevelComplete30, "gwtx72");
        levelBlockJamEvents.put(EventLevelComplete40, "szck5d");
        levelBlockJamEvents.put(EventLevelComplete50, "vz173b");
        levelBlockJamEvents.put(EventLevelComplete60, "to6c0x");
        levelBlockJamEvents.put(EventLevelComplete70, "2mvdax");
        levelBlockJamEvents.put(EventLevelComplete80, "qisusl");
        levelBlockJamEvents.put(EventLevelComplete90, "b8y12n");
        levelBlockJamEvents.put(EventLevelComplete100, "g9jt3l");
        levelCompleteEventsTokenMap.put("com.threadcolor.blockjampuzzle", levelBlockJamEvents);
        Map<String, String> levelBibleMergeEvents = new HashMap<>();
        levelBibleMergeEvents.put(EventLevelComplete5, "kvu45o");
        levelBibleMergeEvents.put(EventLevelComplete10, "auw0x2");
        levelBibleMergeEvents.put(EventLevelComplete15, "y87i86");
        levelBibleMergeEvents.put(EventLevelComplete20, "jd0x1b");
        levelBibleMergeEvents.put(EventLevelComplete25, "p2htp8");
        levelBibleMergeEvents.put(EventLevelComplete30, "la863j");
        levelBibleMergeEvents.put(EventLevelComplete40, "bpfi5y");
        levelBibleMergeEvents.put(EventLevelComplete50, "lnyelg");
        levelBibleMergeEvents.put(EventLevelComplete60, "zd9ny0");
        levelBibleMergeEvents.put(EventLevelComplete70, "4ogdfl");
        levelBibleMergeEvents.put(EventLevelComplete80, "fh0gjj");
        levelBibleMergeEvents.put(EventLevelComplete90, "1qv3rg");
        levelBibleMergeEvents.put(EventLevelComplete100, "iiykuh");
        levelCompleteEventsTokenMap.put("com.gamestown.bible.mergegames", levelBibleMergeEvents);
        Map<String, String> levelNutsortPuzzleEvents = new HashMap<>();
        levelNutsortPuzzleEvents.put(EventLevelComplete5, "li39yb");
        levelNutsortPuzzleEvents.put(EventLevelComplete10, "en1kbc");
        levelNutsortPuzzleEvents.put(EventLevelComplete15, "oi1ga2");
        levelNutsortPuzzleEvents.put(EventLevelComplete20, "hons6f");
        levelNutsortPuzzleEvents.put(EventLevelComplete25, "x7n8gq");
        levelNutsortPuzzleEvents.put(EventLevelComplete30, "a3hkur");
        levelNutsortPuzzleEvents.put(EventLevelComplete40, "jlqlj8");
        levelNutsortPuzzleEvents.put(EventLevelComplete50, "969f5j");
        levelNutsortPuzzleEvents.put(EventLevelComplete60, "ktuts3");
        levelNutsortPuzzleEvents.put(EventLevelComplete70, "ilfygw");
        levelNutsortPuzzleEvents.put(EventLevelComplete80, "rm1pho");
        levelNutsortPuzzleEvents.put(EventLevelComplete90, "hfv7hc");
        levelNutsortPuzzleEvents.put(EventLevelComplete100, "fcm154");
        levelCompleteEventsTokenMap.put("com.appguruz.nutsort.puzzle", levelNutsortPuzzleEvents);
        Map<String, String> levelSolitairePicsEvents = new HashMap<>();
        levelSolitairePicsEvents.put(EventLevelComplete5, "78fbkb");
        levelSolitairePicsEvents.put(EventLevelComplete10, "72il4m");
        levelSolitairePicsEvents.put(EventLevelComplete15, "rco5xc");
        levelSolitairePicsEvents.put(EventLevelComplete20, "r5xa03");
        levelSolitairePicsEvents.put(EventLevelComplete25, "80smzt");
        levelSolitairePicsEvents.put(EventLevelComplete30, "r3j2pq");
        levelSolitairePicsEvents.put(EventLevelComplete40, "7ayq8o");
        levelSolitairePicsEvents.put(EventLevelComplete50, "n569a6");
        levelSolitairePicsEvents.put(EventLevelComplete60, "e10rn3");
        levelSolitairePicsEvents.put(EventLevelComplete70, "9dogk9");
        levelSolitairePicsEvents.put(EventLevelComplete80, "y0thy8");
        levelSolitairePicsEvents.put(EventLevelComplete90, "7hvlu1");
        levelSolitairePicsEvents.put(EventLevelComplete100, "mma9ee");
        levelCompleteEventsTokenMap.put("com.appguruz.solitaire.pics.associations", levelSolitairePicsEvents);
        // This is the last assignment in the static block. Once it finishes, all four final maps
        // are set and the getters can read them.
        AdjustLevelCompleteEventsTokenMap = Collections.unmodifiableMap(levelCompleteEventsTokenMap);
    }

    /**
     * Looks up the running app's token by package name. A package with no entry gives "" instead
     * of null, so callers never get null but must treat "" as meaning no token.
     */
    public static String getAppToken() {
        // Constants.CurrentAppName must be set before this call. If it is null, HashMap.get, which
        // allows a null key, finds no entry here, and the method returns "".
        String appToken = AdjustAppTokenMap.get(Constants.CurrentAppName);
        return appToken == null ? "" : appToken;
    }

    /**
     * Returns the current app's token for a base event name, or null in two cases: the package has
     * no inner map, or the inner map lacks the name or holds a value that Util.isValidString
     * rejects. For example, for the app that owns hexasortEvents, EventPuzzleStart returns null
     * while EventDau returns that map's dau token.
     */
    public static String getBaseEventTokenForApp(String eventNameToSet) {
        Map<String, String> appEventsToToken = AdjustBaseEventsTokenMap.get(Constants.CurrentAppName);
        // Null here means the running package is not in the base table. Returning early avoids
        // calling get on a null map.
        if (appEventsToToken == null) {
            return null;
        }

        // A null or unknown eventNameToSet finds no entry, because no inner map has a null key or
        // names outside the constants above. get then returns null, and that null goes through
        // Util.isValidString like any other missing value.
        String eventToken = appEventsToToken.get(eventNameToSet);
        // Only values that pass Util.isValidString are returned. A refused value comes back as
        // null, the same as a missing key, so callers cannot tell the two cases apart.
        if (Util.isValidString(eventToken)) {
            return eventToken;
        }

        return null;
    }

    /**
     * Does the same two-step lookup as getBaseEventTokenForApp, against the level-complete table.
     * The argument is the level as text: "10" returns the app's level-10 token, while "11" or a
     * zero-padded "010" returns null because no key matches.
     */
    public static String getLevelCompleteEventTokenForApp(String eventNameToSet) {
        Map<String, String> appEventsToToken = AdjustLevelCompleteEventsTokenMap.get(Constants.CurrentAppName);
        // For a package not in the level table, the method returns null rather than throwing, and
        // callers get no level tokens.
        if (appEventsToToken == null) {
            return null;
        }

        String eventToken = appEventsToToken.get(eventNameToSet);
        // As with base events, a missing key and a value that Util.isValidString refuses both end
        // in the null below.
        if (Util.isValidString(eventToken)) {
            return eventToken;
        }

        return null;
    }

    /**
     * Fires the cohort LTV events for the current app. For each entry it decodes the key into a
     * day limit and a revenue threshold. It triggers the entry's token when the user's calendar
     * day is within that limit and lifetime revenue has reached the threshold. For a package with
     * no cohort map it returns without doing anything.
     */
    public static void checkAndFireCohortBasedLtvEvents() {
        // Same package lookup as the token getters; the cohort table decides which apps take part.
        Map<String, String> appEventsToToken = AdjustCohortLtvEventsTokenMap.get(Constants.CurrentAppName);
        if (appEventsToToken == null) {
            return;
        }

        // calendarDay is read from the User singleton's userData, so that data must be loaded
        // before this call. If userData is null, this field access throws NullPointerException.
        int daysPlayed = User.getInstance().userData.calendarDay;
        // Lifetime revenue comes from the HistoricData singleton as a double. It is compared
        // directly with the threshold parsed from each key, with no scaling.
        double ltv = HistoricData.getInstance().getLifeTimeRevenueEarned();

        // HashMap iteration order is unspecified, so when several entries qualify, their
        // triggerEvent calls happen in no fixed order. Each call of this method triggers every
        // entry that qualifies at that moment; nothing here marks an entry as already triggered.
        for (Map.Entry<String, String> entry : appEventsToToken.entrySet()) {
            // Keys have the form "<day>_<ltv>"
            String eventKeyCountAndLtvSplit[] = entry.getKey().split("_");
            // A key with no underscore splits into one element and is skipped, which avoids an
            // index error on element 1. A key with more than one underscore still parses its first
            // two parts and ignores the rest.
            if (eventKeyCountAndLtvSplit.length < 2) {
                continue;
            }

            // For "2_1.5" this gives 2. A prefix that is not an integer throws
            // NumberFormatException out of the loop, and entries not yet visited are not fired.
            int dayCountPerEvent = Integer.parseInt(eventKeyCountAndLtvSplit[0]);
            // For "2_1.5" this gives 1.5, and for "2_1" it gives 1.0.
            double ltvPerEvent = Double.parseDouble(eventKeyCountAndLtvSplit[1]);


            // Both bounds are inclusive. For example, with calendarDay 2 and lifetime revenue 0.8,
            // the keys "2_0.5" and "2_0.75" pass, while "2_1" and "2_1.5" fail the revenue test,
            // so two events fire. At calendarDay 3 nothing fires, because 3 is greater than the
            // day limit of 2 in every key.
            if (daysPlayed <= dayCountPerEvent && ltv >= ltvPerEvent) {
                // The entry's value, the event token, is what goes to the bridge. The key is used
                // only for the test above.
                AdjustBridge.getInstance().triggerEvent(entry.getValue());
            }
        }
    }
}
