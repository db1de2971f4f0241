/*
 * Declares, as abstract members only, the calls the shared code can make into the platform side:
 * event firing, purchase checks, experiment and runtime lookups, and starting and polling three
 * loaders. A subclass must implement all of them before it can be created.
 */
package com.mirevik.common.supplemental

import java.util.concurrent.CompletableFuture

/**
 * Platform-side abstract base class implemented by the SDK's Java side (`CommonSdkHandler`) and
 * registered through [MireVikAndroid.setMireVikJava]; [MireVikAndroid] forwards its calls here.
 */
abstract class MireVikAndroidJava {
    abstract fun forceCloseAdDone()
    abstract fun shouldLog(): Boolean
    abstract fun fireAdjustIdTracking()
    abstract fun fireAdjustEvent(eventToken: String)
    abstract fun fireAdjustWeb2AppEvent(eventToken: String, hashedCountryCode: String)
    abstract fun fireFacebookEvent(eventName: String)
    abstract fun fireFirebaseEvent(eventName: String)
    /**
     * An overload that takes a revenue value; the call site picks it by the number of arguments.
     */
    abstract fun fireFirebaseEvent(eventName: String, rev: Double)
    abstract fun fireFacebookAdRevEvent(rev: Double)
    abstract fun getExperimentChosenVariant(name: String): Int
    /**
     * The result is nullable, so callers must handle a missing value.
     */
    abstract fun getRuntimeData(name: String): String?
    abstract fun updateInPendingTracking(trackings: String)
    abstract fun isAdjustInitDone(): Boolean
    /**
     * Takes the same seven parameters in the same order as verifyAndTrackPurchase below.
     */
    abstract fun fireIapAttemptEvent(revenue: Double, currency: String, productId: String, storeIdentifier: String, orderId: String, localPrice: Double, localCurrencyCode: String)
    abstract fun verifyAndTrackPurchase(revenue: Double, currency: String, productId: String, storeIdentifier: String, orderId: String, localPrice: Double, localCurrencyCode: String)
    abstract fun sendMainContentVariantUserStatus(fireTracking: Boolean)
    abstract fun sendMainContentLevelAsString(data: String)
    abstract fun sendMireVikSDKInitCallbackToUnity()
    /**
     * A nullable future of Void, so it only signals completion and carries no data.
     */
    abstract fun kickRuntimesLoader(): CompletableFuture<Void?>?
    abstract fun kickExperimentsLoader(): CompletableFuture<Void?>?
    abstract fun kickLegacyHistoricLoader(): CompletableFuture<Void?>?
    abstract fun runtimesLoadFailed(): Boolean
    abstract fun experimentsLoadFailed(): Boolean
    abstract fun legacyHistoricLoadFailed(): Boolean
}
