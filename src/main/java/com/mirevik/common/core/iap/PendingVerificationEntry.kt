package com.mirevik.common.core.iap

import kotlinx.serialization.Serializable

/**
 * Defaults let serialized entries without orderId or local price fields still decode.
 */
@Serializable
data class PendingVerificationEntry(
    val storeIdentifier: String,
    val productId: String,
    val revenue: Double,
    val currency: String,
    val iapAttemptFired: Boolean,
    /** Store's order / transaction id. */
    val orderId: String = "",
    /** Localized price in the store's currency and that currency's code. */
    val localPrice: Double = 0.0,
    val localCurrencyCode: String = "",
)
