package com.mirevik.common.core.ads

import com.mirevik.common.core.ads.model.adPlacement.BannerAdPlacement
import com.mirevik.common.core.ads.model.adPlacement.ItAdPlacement
import com.mirevik.common.core.ads.model.adPlacement.RvAdPlacement
import com.mirevik.common.core.ads.model.adType.BannerAdType
import com.mirevik.common.core.ads.model.adType.ItAdType
import com.mirevik.common.core.ads.model.adType.RvAdType

/**
 * Coroutine body of `Ads.saveData`: persists ad type and ad placement state.
 */
internal suspend fun adsSaveData() {
    // Ad Type specific
    ItAdType.saveData()
    // There is no try/catch here, so an exception from one saveData call skips every call after
    // it.
    RvAdType.saveData()
    BannerAdType.saveData()

    // Ad Placement specific
    ItAdPlacement.saveData()
    // Placements are saved after all three ad types, so a failure while saving ad types also
    // leaves placement state unsaved.
    RvAdPlacement.saveData()
    BannerAdPlacement.saveData()
}
