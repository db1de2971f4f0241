package com.mirevik.common.core.iap

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Only Adjust's "success" (in any case or spacing) may count as a verified purchase. */
@RunWith(RobolectricTestRunner::class)
class VerificationStatusRulesTest {
    @Test
    fun adjustStatusesMapToVerificationResults() {
        assertEquals(VerificationStatus.PASSED, IapVerificationCore.parseStatus(" Success "))
        assertEquals(VerificationStatus.FAILED, IapVerificationCore.parseStatus("failure"))
        assertEquals(VerificationStatus.UNKNOWN, IapVerificationCore.parseStatus("UNKNOWN"))
        for (other in listOf(null, "", "not_verified", "verified", "successful"))
            assertEquals(other, VerificationStatus.NOT_VERIFIED, IapVerificationCore.parseStatus(other))
        // What the purchase_verification record carries reads back as the same result.
        for (status in VerificationStatus.values())
            assertEquals(status, IapVerificationCore.parseStatus(status.toWireString()))
    }
}
