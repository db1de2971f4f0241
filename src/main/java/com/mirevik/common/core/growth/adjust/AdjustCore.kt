/*
 * Reads Adjust attribution JSON, takes its `installed_at` time and compares it with the locally
 * recorded install time to mark reinstalls. The result is written to `User` and saved. A decoding,
 * parsing or time error is caught and logged. An error before the save changes nothing.
 */
package com.mirevik.common.core.growth.adjust

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.Util.isValidString
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.User
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object AdjustCore {

    @Serializable
    private data class AdjustInstallData(
        val tracker_token: String = "",
        val tracker_name: String = "",
        val network: String = "",
        val campaign: String = "",
        val engagement_time: String = "",
        val installed_at: String = "",
        val first_session_time: String = "",
        val is_reattributed: Boolean = false
    )
    
    internal fun handleInstallDataFromAdjust(json: String?){

        if (json.isValidString()) {
            try {
                // Unknown keys are ignored, so extra Adjust fields don't fail decoding, and absent
                // fields take the defaults declared above.
                val jsonDeserializer = Json { ignoreUnknownKeys = true }

                // The `!!` relies on `isValidString` having returned true for this same value.
                val adjustData = jsonDeserializer.decodeFromString<AdjustInstallData>(json!!)

                if (adjustData.installed_at.isValidString().not()) {
                    platformLog("MireVikSDK: Kmp: AdjustCore: handleInstallDataFromAdjust: installed_at is missing or empty")
                    return
                }

                // `Instant.parse` expects an ISO-8601 timestamp; any other format throws, which
                // the catch below logs before `User` is changed.
                val adjustInstallTimestamp = Instant.parse(adjustData.installed_at).epochSeconds

                val existingInstallTimestamp = User.installTimestamp

                // A local install at least a day after Adjust's recorded install means the app was reinstalled
                if (existingInstallTimestamp > 0L && adjustInstallTimestamp > 0L && existingInstallTimestamp - adjustInstallTimestamp >= 24*60*60L) {
                    // Example: local 1,700,086,400 minus Adjust 1,700,000,000 is 86,400 seconds,
                    // exactly one day, so the flag is set. This code only sets the flag, never
                    // clears it.
                    User.isReInstallUser = true
                }

                // The Adjust timestamp is stored whether or not the reinstall flag was set.
                User.adjustInstallTimestamp = adjustInstallTimestamp
                // The save comes after both `User` fields are assigned, so one call persists both.
                User.saveDataKmp()

                if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: AdjustCore: handleInstallDataFromAdjust: $json ${User.isReInstallUser} ${User.adjustInstallTimestamp} $existingInstallTimestamp")

            } catch (e: Exception) {
                platformLog("MireVikSDK: Kmp: AdjustCore: handleInstallDataFromAdjust: exception: $e")
            }
        }
    }
}
