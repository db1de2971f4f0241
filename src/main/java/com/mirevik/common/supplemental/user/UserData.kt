package com.mirevik.common.supplemental.user

import kotlinx.serialization.Serializable

/**
 * Each field is volatile: a write is seen by other threads, but several fields are not updated
 * together as one unit. Fields absent from decoded input take their defaults: -1 or "-1" for ATT,
 * tracking fraction and attribution, and empty, false or 0 elsewhere.
 */
@Serializable
data class UserData (
    // paying or non-paying user
    @Volatile var isPayer: Boolean = false,
    @Volatile var trackingFraction: Int = -1,

    @Volatile var countryCode: String = "",

    // current ATT status
    @Volatile var curAttStatus: Int = -1,

    // if device user has notifications enabled
    @Volatile var notifsAllowed: Boolean = false,

    // attribution info from adjust
    @Volatile var adjustTrackerToken: String = "-1",
    @Volatile var adjustTrackerName: String = "-1",
    @Volatile var adjustNetworkName: String = "-1",
    @Volatile var adjustCampaignName: String = "-1",
    @Volatile var adjustCreative: String = "-1",
    @Volatile var adjustAdGroup: String = "-1",

    // firebase analytics
    @Volatile var firebaseAppInstanceId: String = "",

    // Facebook Login
    @Volatile var fbUserName: String = "",
    @Volatile var fbEmail: String = "",
    @Volatile var fbId: String = "",

    @Volatile var ip: String = "",

    // email provided by the user in the game
    @Volatile var gameEmail: String = "",

    // if it is a reinstall user
    @Volatile var isReInstallUser: Boolean = false,

    @Volatile var adjustInstallTimestamp: Long = 0L,
    @Volatile var curAppVersion: String = "",
    @Volatile var firstAppVersion: String = "",
    @Volatile var deviceCategory: String = "",
    @Volatile var deviceRam: Int = 0,
    @Volatile var deviceResolution: String = ""
)
