/*
 * Declares the two environment values, PROD and STAGING, with no other members.
 */
package com.mirevik.common.supplemental

enum class Env {
    PROD,
    STAGING,
}
