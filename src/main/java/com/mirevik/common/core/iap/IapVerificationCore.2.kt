package com.mirevik.common.core.iap

/**
 * The when has no else branch, so adding a status will not compile until it has a wire string.
 */
fun VerificationStatus.toWireString(): String = when (this) {
    VerificationStatus.PASSED -> "success"
    VerificationStatus.FAILED -> "failure"
    VerificationStatus.UNKNOWN -> "unknown"
    VerificationStatus.NOT_VERIFIED -> "not_verified"
}
