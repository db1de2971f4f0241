/*
 * Defines the retention-day keys and two lookup tables keyed by them. Each key is a day number
 * held as a string ("1", "2", "3", "5", "7"). Callers index RETENTION_EVENT_NAMES with that key to
 * get an event name. They index ADJUST_EVENT_TOKENS first by app package name and then by the same
 * day key to get an Adjust event token. Both maps are built once, when the object is first
 * accessed, and are exposed as read-only Map views, so there is no mutable state and no call order
 * to respect.
 */
package com.mirevik.common.core.growth.events

/**
 * Marked internal, so only this module can read the keys and tables; as an object, it keeps a
 * single instance of them.
 */
internal object GrowthConstants {
    /**
     * A const val is inlined into callers at compile time, so changing one of these values means
     * recompiling every user. The day number is stored as text because both maps use String keys.
     */
    const val RETENTION_EVENT_D1_USER: String = "1"
    const val RETENTION_EVENT_D2_USER: String = "2"
    const val RETENTION_EVENT_D3_USER: String = "3"
    /**
     * Days 4 and 6 have no key here, so looking them up in either map gives null from Map.get.
     */
    const val RETENTION_EVENT_D5_USER: String = "5"
    /**
     * Day 7 is the highest retention key in these tables. Because the keys are strings, lookups
     * compare text, so "07" would not match "7".
     */
    const val RETENTION_EVENT_D7_USER: String = "7"

    /**
     * Maps each day key to a name of the form dN_ret_user; for example, key "3" gives
     * "d3_ret_user". mapOf keeps insertion order, so iterating yields days 1, 2, 3, 5 and 7. If
     * two entries shared a key, the later one would replace the earlier.
     */
    internal val RETENTION_EVENT_NAMES: Map<String, String> = mapOf(
        RETENTION_EVENT_D1_USER to "d1_ret_user",
        RETENTION_EVENT_D2_USER to "d2_ret_user",
        RETENTION_EVENT_D3_USER to "d3_ret_user",
        RETENTION_EVENT_D5_USER to "d5_ret_user",
        RETENTION_EVENT_D7_USER to "d7_ret_user",
    )

    // Adjust event tokens per app package and retention day
    internal val ADJUST_EVENT_TOKENS: Map<String, Map<String, String>> = mapOf<String, Map<String, String>>(
        "com.qtonz.bible.tile.match" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.dravorio.game.find.the.difference.find.and.spot.change" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.find.seek.spot.hidden.objects.story" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.jigsaw.solitaire.card.match.puzzle" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.qtonz.hexaaway.arrow" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.nut.sort.colorsorting" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.dravorio.merge.games" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.gamestown.mergefever" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.appguruz.sherlock.mysterymerge" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.appguruz.solitaire.pics.associations" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.gt.mergegames.mergepuzzle" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
        "com.beachside.mergetown" to mapOf(
            RETENTION_EVENT_D1_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D2_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D3_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D5_USER to "ADJUST_EVENT_TOKEN",
            RETENTION_EVENT_D7_USER to "ADJUST_EVENT_TOKEN",
        ),
    )
}
