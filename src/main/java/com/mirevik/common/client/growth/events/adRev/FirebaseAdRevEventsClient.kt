/*
 * Passes an ad revenue amount and its placement to FirebaseAdRevEvent1Core with no checks or
 * conversion.
 */
package com.mirevik.common.client.growth.events.adRev

import com.mirevik.common.core.growth.events.adRev.FirebaseAdRevEvent1Core

object FirebaseAdRevEventsClient {

    fun updateAdRevenue(
        adPlacement: String,
        rev: Double
    ) {
        FirebaseAdRevEvent1Core.updateAdRevenue(adPlacement, rev)
    }
}
