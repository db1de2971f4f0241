/*
 * Hands the install data JSON, which may be null, to AdjustCore unparsed.
 */
package com.mirevik.common.client.growth.adjust

import com.mirevik.common.core.growth.adjust.AdjustCore

object AdjustClient {

    fun handleInstallDataFromAdjust(json: String?) {
        AdjustCore.handleInstallDataFromAdjust(json)
    }
}
