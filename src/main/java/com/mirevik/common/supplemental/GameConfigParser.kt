package com.mirevik.common.supplemental

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses the game config that the game hands to SdkManager.initialiseManager: a JSON object whose
 * "hardcoded_experiments" holds `name:version:w1_w2;name:version:w1_w2_w3` (weights add up to 100).
 */
object GameConfigParser {
    private var hardCodedExperimentsData: String? = null

    fun parseGameConfig(gameConfig: String?) {
        try {
            if (gameConfig.isNullOrEmpty()) return
            hardCodedExperimentsData = Json.parseToJsonElement(gameConfig).jsonObject["hardcoded_experiments"]?.jsonPrimitive?.content
        } catch (e: Exception) {
            platformLog("MireVikSDK: Kmp: GameConfigParser: parseGameConfig: exception: ${e.message}")
        }
    }

    fun getHardCodedExperimentsData(): String? = hardCodedExperimentsData
}
