/*
 * Reads the runtime entry "sdk_tracking_fractions" as a JSON object of tracking name to integer
 * fraction. It publishes the result as a read-only map through an atomic reference that
 * TrackingFractions reads, so readers see either the whole old map or the whole new one. An empty
 * runtime value leaves the current map in place.
 */
package com.mirevik.common.supplemental.track

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.runtime.RuntimeManager
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object TrackingFractionsRuntimes {
    var trackingFractions : AtomicRef<Map<String, Int>> = atomic(emptyMap())

    fun loadRuntimes() {
        val trackingFractionsVal = RuntimeManager.getRuntimeData("sdk_tracking_fractions")
        if(trackingFractionsVal != "")
        {
            try {
                // Unparsable runtime data is ignored silently; errors while reading entries are logged
                runCatching {
                    Json.parseToJsonElement(trackingFractionsVal).jsonObject
                }.onSuccess { root ->
                    val tempHashMap = LinkedHashMap<String, Int>()

                    root.keys.forEach { tracking ->
                        root[tracking]?.jsonPrimitive?.contentOrNull.let {
                            // A value of 50 or "50" gives 50. JSON null, "abc" or 12.5 all give 0.
                            val fraction = it?.toIntOrNull() ?: 0
                            tempHashMap[tracking] = fraction
                        }
                    }
                    // This is reached only if every entry was read. If any entry throws, for
                    // example because its value is an object or array, the previous map is kept
                    // and the outer catch logs the error.
                    trackingFractions.value = tempHashMap.toMap()
                    if(Util.shouldLog())
                    {
                        platformLog("MireVikSDK: Kmp: TrackingFractionsRuntimes: loadRuntimes: trackingFraction: " + trackingFractions.value)
                    }
                }
            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: TrackingFractionsRuntimes: loadRuntimes: exception: " + e)
            }
        }
    }
}
