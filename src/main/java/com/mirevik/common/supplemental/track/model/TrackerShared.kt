/*
 * Serializes one shared tracking record into a single colon-separated line. Callers fill the
 * public string and double fields, then call getString(), which stamps s39 and s40 from the
 * platform build number and User.calendarDay and rewrites s1 through s40 in place with separator
 * characters replaced. It then joins them after a "shared" tag, parent and the platform's current
 * timestamp. Since the sanitizing is stored back into the fields, every call leaves the object
 * changed.
 */
package com.mirevik.common.supplemental.track.model

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.user.User

class TrackerShared {

    /**
     * Emitted as the second segment exactly as stored; it is never passed through sanitizeFields.
     */
    var parent = ""
    /**
     * s1 through s38 are free-form slots, emitted in numeric order after the timestamp, and each
     * is rewritten with its sanitized value on every getString() call.
     */
    var s1 = ""
    var s2 = ""
    var s3 = ""
    var s4 = ""
    var s5 = ""
    var s6 = ""
    var s7 = ""
    var s8 = ""
    var s9 = ""
    var s10 = ""
    var s11 = ""
    var s12 = ""
    var s13 = ""
    var s14 = ""
    var s15 = ""
    var s16 = ""
    var s17 = ""
    var s18 = ""
    var s19 = ""
    var s20 = ""
    var s21 = ""
    var s22 = ""
    var s23 = ""
    var s24 = ""
    var s25 = ""
    var s26 = ""
    var s27 = ""
    var s28 = ""

    var s29 = ""
    var s30 = ""
    var s31 = ""
    var s32 = ""
    var s33 = ""
    var s34 = ""
    var s35 = ""
    var s36 = ""
    var s37 = ""
    var s38 = ""

    /**
     * Appended last through platform.formatDouble, with no separator replacement applied.
     */
    var d1 = 0.0
    var d2 = 0.0
    var d3 = 0.0
    var d4 = 0.0
    var d5 = 0.0
    var d6 = 0.0
    var d7 = 0.0
    var d8 = 0.0
    var d9 = 0.0
    var d10 = 0.0

    // Overwritten with the build number on each getString() call
    var s39 = ""

    // Overwritten with the user's calendar day on each getString() call
    var s40 = ""

    /**
     * The output has 53 segments joined by 52 colons: "shared", parent, timestamp, s1..s38, s39,
     * s40, then d1..d10, so each value's position in the line is fixed by its field number.
     */
    fun getString(): String {

        val platform = CoroutineManager.platform

        // Both are assigned before sanitizing, so any value a caller stored in s39 or s40 is
        // discarded.
        s39 = platform.buildNumber.toString()
        s40 = User.calendarDay.toString()

        // Replacement must happen before concatenation so that a ':' inside a value cannot add a
        // segment and shift every later position.
        s1 = sanitizeFields(s1)
        s2 = sanitizeFields(s2)
        s3 = sanitizeFields(s3)
        s4 = sanitizeFields(s4)
        s5 = sanitizeFields(s5)
        s6 = sanitizeFields(s6)
        s7 = sanitizeFields(s7)
        s8 = sanitizeFields(s8)
        s9 = sanitizeFields(s9)
        s10 = sanitizeFields(s10)
        s11 = sanitizeFields(s11)
        s12 = sanitizeFields(s12)
        s13 = sanitizeFields(s13)
        s14 = sanitizeFields(s14)
        s15 = sanitizeFields(s15)
        s16 = sanitizeFields(s16)
        s17 = sanitizeFields(s17)
        s18 = sanitizeFields(s18)
        s19 = sanitizeFields(s19)
        s20 = sanitizeFields(s20)
        s21 = sanitizeFields(s21)
        s22 = sanitizeFields(s22)
        s23 = sanitizeFields(s23)
        s24 = sanitizeFields(s24)
        s25 = sanitizeFields(s25)
        s26 = sanitizeFields(s26)
        s27 = sanitizeFields(s27)
        s28 = sanitizeFields(s28)
        s29 = sanitizeFields(s29)
        s30 = sanitizeFields(s30)
        s31 = sanitizeFields(s31)
        s32 = sanitizeFields(s32)
        s33 = sanitizeFields(s33)
        s34 = sanitizeFields(s34)
        s35 = sanitizeFields(s35)
        s36 = sanitizeFields(s36)
        s37 = sanitizeFields(s37)
        s38 = sanitizeFields(s38)

        s39 = sanitizeFields(s39)

        s40 = sanitizeFields(s40)

        // The timestamp is read at call time and is not kept in any field.
        return ("shared:" +
            "${parent}:" +
            "${platform.curTimestamp}:" +
            "${s1}:" +
            "${s2}:" +
            "${s3}:" +
            "${s4}:" +
            "${s5}:" +
            "${s6}:" +
            "${s7}:" +
            "${s8}:" +
            "${s9}:" +
            "${s10}:" +
            "${s11}:" +
            "${s12}:" +
            "${s13}:" +
            "${s14}:" +
            "${s15}:" +
            "${s16}:" +
            "${s17}:" +
            "${s18}:" +
            "${s19}:" +
            "${s20}:" +
            "${s21}:" +
            "${s22}:" +
            "${s23}:" +
            "${s24}:" +
            "${s25}:" +
            "${s26}:" +
            "${s27}:" +
            "${s28}:" +
            "${s29}:" +
            "${s30}:" +
            "${s31}:" +
            "${s32}:" +
            "${s33}:" +
            "${s34}:" +
            "${s35}:" +
            "${s36}:" +
            "${s37}:" +
            "${s38}:" +
            s39 + ":" +
            s40 + ":" +
            platform.formatDouble(d1) + ":" +
            platform.formatDouble(d2) + ":" +
            platform.formatDouble(d3) + ":" +
            platform.formatDouble(d4) + ":" +
            platform.formatDouble(d5) + ":" +
            platform.formatDouble(d6) + ":" +
            platform.formatDouble(d7) + ":" +
            platform.formatDouble(d8) + ":" +
            platform.formatDouble(d9) + ":" +
            platform.formatDouble(d10)
            )
    }

    /**
     * Inside the character class '^' is not first, so it matches literally; for example "a:b^c"
     * becomes "a-b-c", and an empty string stays empty.
     */
    private fun sanitizeFields(data: String): String {

        // Replaces the separator characters ':' and '^' with '-'
        return data.replace(Regex("[:^]"), "-")
    }
}
