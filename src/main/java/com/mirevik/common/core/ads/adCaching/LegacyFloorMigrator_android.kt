package com.mirevik.common.core.ads.adCaching

import android.content.Context
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.UtilAndroid
import com.mirevik.common.supplemental.platformLog

// Reads the legacy floor state from the cgsdk_adsCachingPrefs SharedPreferences file
// (it_ad_type_cur_mults / it_ad_type_old_mults / it_ad_type_req_count_per_bucket).
//
// applicationContext may be null when this runs; in that case there is no legacy data to read
// and the hook returns null.
fun migrateLegacyFloorState(): AdCachingFloorState? {
    val ctx = UtilAndroid.applicationContext
    if (ctx == null) {
        platformLog("MireVikSDK: Kmp: LegacyFloorMigrator: applicationContext null -- UtilAndroid.setActivity not called before AdCachingCore migrator; treating as no legacy data")
        return null
    }
    // Guard the whole legacy read (prefs open, getString, parse) so any failure resolves to
    // null (= empty state).
    return try {
        val prefs = ctx.getSharedPreferences("cgsdk_adsCachingPrefs", Context.MODE_PRIVATE)
        val currentEncoded = prefs.getString("it_ad_type_cur_mults", "") ?: ""
        // Only the current map decides whether legacy data exists; empty old or count strings
        // still migrate as empty maps.
        if (currentEncoded.isEmpty()) {
            // No legacy data -- treat as empty state.
            null
        } else {
            val oldEncoded = prefs.getString("it_ad_type_old_mults", "") ?: ""
            val countsEncoded = prefs.getString("it_ad_type_req_count_per_bucket", "") ?: ""
            val state = AdCachingFloorState(
                itAdTypeCurMultipliersOnLoadBucket = parseLegacyMultMap(currentEncoded),
                itAdTypeOldMultipliersOnLoadBucket = parseLegacyMultMap(oldEncoded),
                itAdTypeNumRequestsOnLoadBucket = parseLegacyIntMap(countsEncoded),
            )
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: LegacyFloorMigrator: migrated ${state.itAdTypeCurMultipliersOnLoadBucket.size} buckets from legacy prefs")
            }
            state
        }
    } catch (t: Throwable) {
        // Catching Throwable also turns Errors into the no-legacy-data result.
        platformLog("MireVikSDK: Kmp: LegacyFloorMigrator: read failed error=$t -- treating as no legacy data")
        null
    }
}

// Entries separated by '^', key:value split on the first ':' so values may themselves contain ':'.
private fun parseLegacyMultMap(raw: String): Map<Int, AdCachingMultiplierPair> {
    if (raw.isEmpty()) return emptyMap()
    val result = mutableMapOf<Int, AdCachingMultiplierPair>()
    for (entry in raw.split("^")) {
        // limit = 2 keeps later colons in the value, e.g. "3:1.2&1.5" gives key 3 and "1.2&1.5".
        val kv = entry.split(":", limit = 2)
        if (kv.size != 2) continue
        val key = kv[0].trim().toIntOrNull() ?: continue
        // A repeated key keeps the last entry's pair.
        result[key] = parseMultiplierPairLocal(kv[1])
    }
    return result
}

// Entries separated by '^', first-':' split, Int keys and values. Used for
// it_ad_type_req_count_per_bucket.
private fun parseLegacyIntMap(raw: String): Map<Int, Int> {
    if (raw.isEmpty()) return emptyMap()
    val result = mutableMapOf<Int, Int>()
    for (entry in raw.split("^")) {
        val kv = entry.split(":", limit = 2)
        if (kv.size != 2) continue
        val key = kv[0].trim().toIntOrNull() ?: continue
        // An unparsable count drops the whole entry rather than storing 0, unlike unparsable
        // multiplier numbers.
        val value = kv[1].trim().toIntOrNull() ?: continue
        result[key] = value
    }
    return result
}

// "baseline&current" -> AdCachingMultiplierPair, default pair on empty or wrong-shaped input;
// unparsable numbers fall back to 0.0.
private fun parseMultiplierPairLocal(encoded: String): AdCachingMultiplierPair {
    if (encoded.isEmpty()) return AdCachingMultiplierPair()
    val parts = encoded.split("&")
    // Three parts such as "1&2&3" yield the default pair, not a partial parse.
    if (parts.size != 2) return AdCachingMultiplierPair()
    // "1.2&x" gives baseline 1.2 and current 0.0.
    val baseline = parts[0].trim().toDoubleOrNull() ?: 0.0
    val current = parts[1].trim().toDoubleOrNull() ?: 0.0
    return AdCachingMultiplierPair(baseline, current)
}
