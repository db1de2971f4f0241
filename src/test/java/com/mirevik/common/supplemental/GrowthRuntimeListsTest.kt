package com.mirevik.common.supplemental

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The growth runtimes (runtime_growth_events, adjust_web2app_events, firebase_ad_rev_event1) are
 * "^"-joined parallel lists: one bad number empties its list, so the lengths differ and the whole
 * config is refused rather than read out of step.
 */
class GrowthRuntimeListsTest {
    @Test
    fun caretListsParseWholeOrNotAtAll() {
        assertEquals(listOf(3, 0), Util.parseStringToIntList("3^0", "^"))
        assertEquals(listOf(0.0, 0.001), Util.parseStringToDoubleList("0^0.001", "^"))
        assertEquals(listOf("fb_level_3", ""), Util.parseStringToStringList("fb_level_3^", "^"))
        assertEquals(emptyList<Int>(), Util.parseStringToIntList("", "^"))
        assertEquals(emptyList<Int>(), Util.parseStringToIntList("1^x", "^"))
        assertEquals(emptyList<Double>(), Util.parseStringToDoubleList("0.5^", "^"))
    }
}
