/*
 * Fires a tracking only when the user's trackingFraction is at most its loaded value; unlisted
 * trackings count as 0.
 */
package com.mirevik.common.supplemental.track

import com.mirevik.common.supplemental.user.User

object TrackingFractions {

    internal fun init() {
        TrackingFractionsRuntimes.loadRuntimes()
    }

    fun shouldFireTracking(tracking: String) : Boolean {
        return User.trackingFraction <= (TrackingFractionsRuntimes.trackingFractions.value[tracking] ?: 0)
    }
}
