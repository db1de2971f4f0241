package com.mirevik.common.core.iap

/** Result of a purchase receipt verification. */
enum class VerificationStatus { PASSED, FAILED, UNKNOWN, NOT_VERIFIED }
