/*
 * Resolves, for the running app, which SDK key and which ad unit ids the ad code should use, from
 * two static tables keyed by app identifier that are filled once during class initialization and
 * then wrapped read-only. Every lookup keys on Constants.CurrentAppName, so that value must equal
 * a table key exactly, or the lookups fall back to an empty string or an empty map.
 * getAllAdUnitIdsForAdType first asks AdsAbInfraClient for an override list and only reads the
 * static table when that list is null or empty. When AdCaching is on for interstitials, it trims
 * the override list.
 */
package com.ads.sdk.ads.mediation.applovin;

import com.ads.sdk.ads.mediation.features.adCaching.AdCaching;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.mirevik.common.client.ads.adsAbInfra.AdsAbInfraClient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has only static fields and static methods, so it keeps no per-instance state and callers never
 * need an instance.
 */
public class ApplovinAdUnits {

    /**
     * Ad names are the keys of the inner maps. Each name begins with the ad type string it belongs
     * to, for example banner_ad_1_max begins with banner, which is what the prefix filter in
     * getAllAdUnitIdsForAdType relies on. They are compile-time constants, so the static blocks
     * below can use them safely.
     */
    public static final String Banner1AdName = "banner_ad_1_max";

    public static final String Banner2AdName = "banner_ad_2_max";

    public static final String Banner3AdName = "banner_ad_3_max";


    /**
     * The three interstitial names. The per-app maps list them in the order 1, 2, 3, and the
     * filtered result keeps that order.
     */
    public static final String Interstitial1AdName = "interstitial_ad_1_max";

    public static final String Interstitial2AdName = "interstitial_ad_2_max";

    public static final String Interstitial3AdName = "interstitial_ad_3_max";


    /**
     * A type lookup of rewarded_video returns both of these names when the app lists them.
     */
    public static final String RewardedVideo1AdName = "rewarded_video_ad_1_max";

    public static final String RewardedVideo2AdName = "rewarded_video_ad_2_max";


    /**
     * Only one app-open name exists, so an app_open type lookup of the static table yields at most
     * one entry.
     */
    public static final String AppOpen1AdName = "app_open_ad_1_max";



    /**
     * Maps an app identifier to its SDK key. It is assigned once by the static block below, and
     * the unmodifiable wrapper rejects put and remove with UnsupportedOperationException.
     */
    public static Map<String, String> ApplovinAppKeys;

    static
    {
        // LinkedHashMap keeps insertion order. Keys are unique, but values are not, because
        // several apps share the same key string.
        final Map<String, String> tempAppKeys = new LinkedHashMap<>();

        // Keys must match Constants.CurrentAppName exactly. A duplicate key here would silently
        // replace the earlier entry's value.
        tempAppKeys.put("com.qtonz.bible.tile.match", "YOUR_APPLOVIN_SDK_KEY_1");
        tempAppKeys.put("com.dravorio.game.find.the.difference.find.and.spot.change", "YOUR_APPLOVIN_SDK_KEY_1");
        tempAppKeys.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", "YOUR_APPLOVIN_SDK_KEY_1");
        tempAppKeys.put("com.qtonz.match.quest", "YOUR_APPLOVIN_SDK_KEY_1");
        tempAppKeys.put("com.find.seek.spot.hidden.objects.story", "YOUR_APPLOVIN_SDK_KEY_1");
        tempAppKeys.put("com.jigsaw.solitaire.card.match.puzzle", "YOUR_APPLOVIN_SDK_KEY_1");
        tempAppKeys.put("com.qtonz.hexaaway.arrow", "YOUR_APPLOVIN_SDK_KEY_1");

        // This second group of apps maps to a different key string than the group above.
        tempAppKeys.put("com.nut.sort.colorsorting", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.hexasort.color.puzzle", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.gamestown.candy.sortgames", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.dravorio.merge.games", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.gt.mergegames.mergepuzzle", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.gamestown.magic.merge.puzzle", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.appguruz.sherlock.mysterymerge", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.beachside.mergetown", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.merge.hometown", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.threadcolor.blockjampuzzle", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.gamestown.bible.mergegames", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.appguruz.nutsort.puzzle", "YOUR_APPLOVIN_SDK_KEY_2");
        tempAppKeys.put("com.appguruz.solitaire.pics.associations", "YOUR_APPLOVIN_SDK_KEY_2");


        // Only the unmodifiable view escapes, and tempAppKeys is a local, so the contents cannot
        // change after this block.
        ApplovinAppKeys = Collections.unmodifiableMap(tempAppKeys);
    }

    /**
     * Maps an app identifier to an inner map of ad name to ad unit id, and holds the same app
     * identifiers as ApplovinAppKeys. Only the outer map is wrapped read-only. An inner map
     * returned by get is the plain LinkedHashMap, so callers must treat it as read-only
     * themselves.
     */
    public static final Map<String, Map<String, String>> ApplovinAdUnitsMap;

    static {
        // The outer map keeps app insertion order, but the methods here only call get on it, so
        // that order matters only to code that iterates it.
        final Map<String, Map<String, String>> tempApplovinAdUnitsMap = new LinkedHashMap<>();


        // Each inner map lists ad names in a fixed order: banners, then interstitials, then
        // rewarded videos, then app open. getAllAdUnitIdsForAdType returns its entries in this
        // same order. This first app lists all nine names.
        final Map<String, String> com_qtonz_bible_tile_match = new LinkedHashMap<>();
        com_qtonz_bible_tile_match.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_bible_tile_match.put(Banner2AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_bible_tile_match.put(Banner3AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_bible_tile_match.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_bible_tile_match.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_bible_tile_match.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_bible_tile_match.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_bible_tile_match.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_bible_tile_match.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        // The key string must equal the one used in ApplovinAppKeys, so that getAppKey and the ad
        // unit lookups agree for the same app.
        tempApplovinAdUnitsMap.put("com.qtonz.bible.tile.match", com_qtonz_bible_tile_match);


        // Some apps, like this one, have no Banner2AdName or Banner3AdName. For them a banner type
        // lookup yields one entry, and getAdUnitIdForAdName returns an empty string for the two
        // missing names.
        final Map<String, String> com_dravorio_game_find_difference = new LinkedHashMap<>();
        com_dravorio_game_find_difference.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_dravorio_game_find_difference.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_dravorio_game_find_difference.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_dravorio_game_find_difference.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_dravorio_game_find_difference.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_dravorio_game_find_difference.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_dravorio_game_find_difference.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.dravorio.game.find.the.difference.find.and.spot.change", com_dravorio_game_find_difference);


        final Map<String, String> com_fc_qt_closet_goods = new LinkedHashMap<>();
        com_fc_qt_closet_goods.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_fc_qt_closet_goods.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_fc_qt_closet_goods.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_fc_qt_closet_goods.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_fc_qt_closet_goods.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_fc_qt_closet_goods.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_fc_qt_closet_goods.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", com_fc_qt_closet_goods);


        final Map<String, String> com_qtonz_match_quest = new LinkedHashMap<>();
        com_qtonz_match_quest.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_match_quest.put(Banner2AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_match_quest.put(Banner3AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_match_quest.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_match_quest.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_match_quest.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_match_quest.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_match_quest.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_match_quest.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.qtonz.match.quest", com_qtonz_match_quest);


        final Map<String, String> com_find_seek_spot_hidden_objects_story = new LinkedHashMap<>();
        com_find_seek_spot_hidden_objects_story.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_find_seek_spot_hidden_objects_story.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_find_seek_spot_hidden_objects_story.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_find_seek_spot_hidden_objects_story.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_find_seek_spot_hidden_objects_story.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_find_seek_spot_hidden_objects_story.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_find_seek_spot_hidden_objects_story.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.find.seek.spot.hidden.objects.story", com_find_seek_spot_hidden_objects_story);


        final Map<String, String> com_jigsaw_solitaire_card_match_puzzle= new LinkedHashMap<>();
        com_jigsaw_solitaire_card_match_puzzle.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_jigsaw_solitaire_card_match_puzzle.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_jigsaw_solitaire_card_match_puzzle.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_jigsaw_solitaire_card_match_puzzle.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_jigsaw_solitaire_card_match_puzzle.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_jigsaw_solitaire_card_match_puzzle.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_jigsaw_solitaire_card_match_puzzle.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.jigsaw.solitaire.card.match.puzzle", com_jigsaw_solitaire_card_match_puzzle);


        final Map<String, String> com_qtonz_hexaaway_arrow= new LinkedHashMap<>();
        com_qtonz_hexaaway_arrow.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_hexaaway_arrow.put(Banner2AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_hexaaway_arrow.put(Banner3AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_hexaaway_arrow.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_hexaaway_arrow.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_hexaaway_arrow.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_hexaaway_arrow.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_hexaaway_arrow.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_qtonz_hexaaway_arrow.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.qtonz.hexaaway.arrow", com_qtonz_hexaaway_arrow);


        final Map<String, String> com_nut_sort_colorsorting= new LinkedHashMap<>();
        com_nut_sort_colorsorting.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_nut_sort_colorsorting.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_nut_sort_colorsorting.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_nut_sort_colorsorting.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_nut_sort_colorsorting.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_nut_sort_colorsorting.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_nut_sort_colorsorting.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.nut.sort.colorsorting", com_nut_sort_colorsorting);


        final Map<String, String> com_hexasort_color_puzzle= new LinkedHashMap<>();
        com_hexasort_color_puzzle.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_hexasort_color_puzzle.put(Banner2AdName,"YOUR_AD_UNIT_ID");
        com_hexasort_color_puzzle.put(Banner3AdName,"YOUR_AD_UNIT_ID");
        com_hexasort_color_puzzle.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_hexasort_color_puzzle.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_hexasort_color_puzzle.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_hexasort_color_puzzle.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_hexasort_color_puzzle.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_hexasort_color_puzzle.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.hexasort.color.puzzle", com_hexasort_color_puzzle);


        final Map<String, String> com_gamestown_candy_sortgames= new LinkedHashMap<>();
        com_gamestown_candy_sortgames.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_candy_sortgames.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_candy_sortgames.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_candy_sortgames.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_candy_sortgames.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_candy_sortgames.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_candy_sortgames.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.gamestown.candy.sortgames", com_gamestown_candy_sortgames);


        // Each ad name here gets its own id string, unlike the entries above that reuse one value
        // for every name, so lookups by name return different ids for this app.
        final Map<String, String> com_dravorio_merge_games= new LinkedHashMap<>();
        com_dravorio_merge_games.put(Banner1AdName,"YOUR_AD_UNIT_ID_BANNER_1");
        com_dravorio_merge_games.put(Banner2AdName,"YOUR_AD_UNIT_ID_BANNER_2");
        com_dravorio_merge_games.put(Banner3AdName,"YOUR_AD_UNIT_ID_BANNER_3");
        com_dravorio_merge_games.put(Interstitial1AdName,"YOUR_AD_UNIT_ID_INTERSTITIAL_1");
        com_dravorio_merge_games.put(Interstitial2AdName,"YOUR_AD_UNIT_ID_INTERSTITIAL_2");
        com_dravorio_merge_games.put(Interstitial3AdName,"YOUR_AD_UNIT_ID_INTERSTITIAL_3");
        com_dravorio_merge_games.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID_REWARDED_VIDEO_1");
        com_dravorio_merge_games.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID_REWARDED_VIDEO_2");
        com_dravorio_merge_games.put(AppOpen1AdName,"YOUR_AD_UNIT_ID_APP_OPEN_1");
        tempApplovinAdUnitsMap.put("com.dravorio.merge.games", com_dravorio_merge_games);


        final Map<String, String> com_gt_mergegames_mergepuzzle= new LinkedHashMap<>();
        com_gt_mergegames_mergepuzzle.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_gt_mergegames_mergepuzzle.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_gt_mergegames_mergepuzzle.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_gt_mergegames_mergepuzzle.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_gt_mergegames_mergepuzzle.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_gt_mergegames_mergepuzzle.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_gt_mergegames_mergepuzzle.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.gt.mergegames.mergepuzzle", com_gt_mergegames_mergepuzzle);


        final Map<String, String> com_gamestown_magic_merge_puzzle= new LinkedHashMap<>();
        com_gamestown_magic_merge_puzzle.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_magic_merge_puzzle.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_magic_merge_puzzle.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_magic_merge_puzzle.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_magic_merge_puzzle.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_magic_merge_puzzle.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_magic_merge_puzzle.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.gamestown.magic.merge.puzzle", com_gamestown_magic_merge_puzzle);


        final Map<String, String> com_appguruz_sherlock_mysterymerge= new LinkedHashMap<>();
        com_appguruz_sherlock_mysterymerge.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_sherlock_mysterymerge.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_sherlock_mysterymerge.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_sherlock_mysterymerge.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_sherlock_mysterymerge.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_sherlock_mysterymerge.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_sherlock_mysterymerge.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.appguruz.sherlock.mysterymerge", com_appguruz_sherlock_mysterymerge);


        final Map<String, String> com_beachside_mergetown= new LinkedHashMap<>();
        com_beachside_mergetown.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_beachside_mergetown.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_beachside_mergetown.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_beachside_mergetown.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_beachside_mergetown.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_beachside_mergetown.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_beachside_mergetown.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.beachside.mergetown", com_beachside_mergetown);


        final Map<String, String> com_merge_hometown= new LinkedHashMap<>();
        com_merge_hometown.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_merge_hometown.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_merge_hometown.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_merge_hometown.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_merge_hometown.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_merge_hometown.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_merge_hometown.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.merge.hometown", com_merge_hometown);


        final Map<String, String> com_threadcolor_blockjampuzzle= new LinkedHashMap<>();
        com_threadcolor_blockjampuzzle.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_threadcolor_blockjampuzzle.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_threadcolor_blockjampuzzle.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_threadcolor_blockjampuzzle.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_threadcolor_blockjampuzzle.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_threadcolor_blockjampuzzle.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_threadcolor_blockjampuzzle.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.threadcolor.blockjampuzzle", com_threadcolor_blockjampuzzle);


        final Map<String, String> com_gamestown_bible_mergegames= new LinkedHashMap<>();
        com_gamestown_bible_mergegames.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_bible_mergegames.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_bible_mergegames.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_bible_mergegames.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_bible_mergegames.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_bible_mergegames.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_gamestown_bible_mergegames.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.gamestown.bible.mergegames", com_gamestown_bible_mergegames);


        final Map<String, String> com_appguruz_nutsort_puzzle= new LinkedHashMap<>();
        com_appguruz_nutsort_puzzle.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_nutsort_puzzle.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_nutsort_puzzle.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_nutsort_puzzle.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_nutsort_puzzle.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_nutsort_puzzle.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_nutsort_puzzle.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.appguruz.nutsort.puzzle", com_appguruz_nutsort_puzzle);


        final Map<String, String> com_appguruz_solitaire_pics_associations= new LinkedHashMap<>();
        com_appguruz_solitaire_pics_associations.put(Banner1AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_solitaire_pics_associations.put(Interstitial1AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_solitaire_pics_associations.put(Interstitial2AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_solitaire_pics_associations.put(Interstitial3AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_solitaire_pics_associations.put(RewardedVideo1AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_solitaire_pics_associations.put(RewardedVideo2AdName,"YOUR_AD_UNIT_ID");
        com_appguruz_solitaire_pics_associations.put(AppOpen1AdName,"YOUR_AD_UNIT_ID");
        tempApplovinAdUnitsMap.put("com.appguruz.solitaire.pics.associations", com_appguruz_solitaire_pics_associations);

        // Assigning the final field inside this static block satisfies Java's definite-assignment
        // rule. It is wrapped the same way as ApplovinAppKeys.
        ApplovinAdUnitsMap = Collections.unmodifiableMap(tempApplovinAdUnitsMap);
    }

    /**
     * Returns ad name to ad unit id pairs for one ad type: banner, interstitial, rewarded_video or
     * app_open. ad_type must be non-null, because equals is called on it first. The result is
     * either the client's override map or a new map filtered from the static table for the current
     * app.
     */
    public static Map<String, String> getAllAdUnitIdsForAdType(String ad_type) {

        // Picks the config type passed to AdsAbInfraClient. It is adc only for interstitial with
        // the AdCaching interstitial flag on. Every other case, including banners while caching is
        // on, uses d.
        String config_type = (
                            ad_type.equals("interstitial")
                            && AdCaching.getInstance()
                                        .getAdCachingIsItAdTypeOnForItPlacement()
                       ) ? "adc" : "d";





        // ABInfra: check for an ad unit id override first
        Map<String, String> abInfraAdUnits = AdsAbInfraClient.INSTANCE.getAdUnitIds("max", ad_type, config_type);

        // Logged before the override check, so every call records its ad type and config type,
        // whichever branch returns.
        Logger.d("MireVikSDK", "ABInfra: getAllAdUnitIdsForAdType: adType=" + ad_type + ", configType=" + config_type);

        // A null or empty override counts as no override and falls through to the static table. A
        // non-empty one is returned as is, with no filtering by ad type.
        if (abInfraAdUnits != null && !abInfraAdUnits.isEmpty()) {
            // AdCaching for interstitial: limit the number of ad units returned
            if (ad_type.equals("interstitial") && config_type.equals("adc")) {
                // Trimming happens only on the adc path, so an interstitial override fetched with
                // config type d is returned whole.
                int maxAllowed = AdCaching.getInstance().getMaxAdUnitCountForItAdType();
                // A limit of zero or below turns trimming off. For example, five override units
                // with maxAllowed 3 keep the first three in the override map's iteration order.
                // With maxAllowed 5 or more, the map is returned unchanged.
                if (maxAllowed > 0 && abInfraAdUnits.size() > maxAllowed) {
                    Map<String, String> trimmed = new LinkedHashMap<>();
                    int count = 0;
                    for (Map.Entry<String, String> entry : abInfraAdUnits.entrySet()) {
                        // The check comes before inserting, so exactly maxAllowed entries are
                        // copied. Because of the earlier size check, the loop always stops here
                        // rather than running out of entries.
                        if (count >= maxAllowed) break;
                        trimmed.put(entry.getKey(), entry.getValue());
                        count++;
                    }
                    // The trimmed result is a new map, so the map from the client is left
                    // untouched.
                    return trimmed;
                }
            }
            // Returned as received from the client, without copying.
            return abInfraAdUnits;
        }


        // Starts as the empty prefix; see the default branch for what that means.
        String AdName = "";
        // Each known type maps to the identical string, which the loop below then uses as a key
        // prefix.
        switch (ad_type)
        {
            case "banner":
                AdName = "banner";
                break;

            case "interstitial":
                AdName = "interstitial";
                break;

            case "rewarded_video":
                AdName = "rewarded_video";
                break;

            case "app_open":
                AdName = "app_open";
                break;

            // For an unrecognized type the prefix stays empty. Since every string starts with the
            // empty string, the filter below then returns every ad unit the app lists, for example
            // all nine for an app with the full set. The override client is still consulted first
            // with that same type.
            default:
                AdName = "";
        }

        // A fresh map is built on each call, so callers can modify the result without affecting
        // the static table. LinkedHashMap keeps the table's order.
        Map<String, String> adUnitIds = new LinkedHashMap<>();

        // If the current app has no entry, this is null and the method returns the empty map.
        Map<String, String> tmpAdUnitIds = ApplovinAdUnitsMap.get(Constants.CurrentAppName);

        if(tmpAdUnitIds != null)
        {
            for(Map.Entry<String, String> entry : tmpAdUnitIds.entrySet())
            {
                // This is a prefix match on the ad name. banner keeps banner_ad_1_max through
                // banner_ad_3_max. interstitial, rewarded_video and app_open each match only their
                // own names, because no other name shares those prefixes.
                if(entry.getKey().startsWith(AdName))
                    adUnitIds.put(entry.getKey(), entry.getValue());
            }
        }

        // Empty when the app is unknown or lists no name with the prefix; never null.
        return adUnitIds;
    }

    /**
     * Looks up one ad unit id by exact ad name for the current app, for example
     * Interstitial2AdName. It reads only the static table, so AdsAbInfraClient overrides and
     * AdCaching limits do not apply.
     */
    public static String getAdUnitIdForAdName(String ad_name)
    {

        // An unknown app yields the empty string rather than null, so callers test for emptiness
        // instead of null.
        Map<String, String> adUnitIds = ApplovinAdUnitsMap.get(Constants.CurrentAppName);
        if(adUnitIds == null)
            return "";

        // Requires an exact key match. A name the app does not list, such as Banner2AdName for an
        // app with one banner, gives null here, and so does a null ad_name, since LinkedHashMap
        // accepts null lookups.
        String adUnitId = adUnitIds.get(ad_name);

        // Null becomes the empty string, matching the unknown-app case, so the caller sees both
        // failures the same way.
        return adUnitId == null ? "" : adUnitId;
    }

    /**
     * Returns the SDK key for the current app from ApplovinAppKeys; the override client is not
     * consulted.
     */
    public static String getAppKey()
    {

        // Several apps share one key string, so the returned value alone does not identify the
        // app.
        String AppKey = ApplovinAppKeys.get(Constants.CurrentAppName);

        // The empty string means the app is not listed, the same convention getAdUnitIdForAdName
        // uses.
        return AppKey == null ? "" : AppKey;
    }
}
