/*
 * Bridges Kotlin callers to a Java-side implementation held in a single nullable slot, which
 * setMireVikJava fills. Each forwarding method reads the slot once into a local val and acts on
 * that value. While the slot is empty, event and tracking calls do nothing, queries return false,
 * 0 or an empty string, and the loader kicks return an already completed future.
 */
package com.mirevik.common.supplemental

import java.util.concurrent.CompletableFuture

/**
 * Forwards calls to the Java-side object. Until setMireVikJava runs, every call does nothing or
 * returns a neutral default.
 */
internal object MireVikAndroid {
    /**
     * Starts as null and is only ever assigned by setMireVikJava; nothing in this object clears
     * it.
     */
    private var instance: MireVikAndroidJava? = null

    fun setMireVikJava(obj: MireVikAndroidJava) {
        // A later call replaces the earlier object, and every call after that goes to the newest
        // one.
        instance = obj
    }

    internal fun forceCloseAdDone() {
        // Copying the var into a local val is needed because Kotlin won't smart-cast a mutable
        // property. It also keeps the null check and the call on the same object, and the ?. call
        // skips the forward when the value is null.
        val inst = instance
        inst?.forceCloseAdDone()
    }

    internal fun shouldLog(): Boolean {
        val inst = instance
        // Returns false while no Java object is registered, so nothing gated on this logs before
        // setMireVikJava runs.
        return inst != null && inst.shouldLog()
    }

    internal fun fireAdjustIdTracking() {
        val inst = instance
        inst?.fireAdjustIdTracking()
    }

    internal fun fireAdjustEvent(eventToken: String) {
        val inst = instance
        inst?.fireAdjustEvent(eventToken)
    }

    internal fun fireAdjustWeb2AppEvent(eventToken: String, hashedCountryCode: String) {
        val inst = instance
        inst?.fireAdjustWeb2AppEvent(eventToken, hashedCountryCode)
    }

    internal fun fireFacebookEvent(eventName: String) {
        val inst = instance
        inst?.fireFacebookEvent(eventName)
    }

    internal fun fireFirebaseEvent(eventName: String) {
        val inst = instance
        inst?.fireFirebaseEvent(eventName)
    }

    internal fun fireFirebaseEvent(eventName: String, rev: Double) {
        val inst = instance
        inst?.fireFirebaseEvent(eventName, rev)
    }

    internal fun fireFacebookAdRevEvent(rev: Double) {
        val inst = instance
        inst?.fireFacebookAdRevEvent(rev)
    }

    internal fun getExperimentChosenVariant(name: String): Int {
        // Returns 0 when the instance is unset; otherwise the Java result is returned unchanged.
        val inst = instance ?: return 0
        return inst.getExperimentChosenVariant(name)
    }

    internal fun getRuntimeData(name: String): String {
        val inst = instance ?: return ""
        // The Java method may return null, and the elvis turns both that case and an unset
        // instance into an empty string.
        return inst.getRuntimeData(name) ?: ""
    }

    internal fun updateInPendingTracking(trackings: String) {
        val inst = instance
        inst?.updateInPendingTracking(trackings)
    }

    internal fun isAdjustInitDone(): Boolean {
        val inst = instance
        return inst != null && inst.isAdjustInitDone()
    }

    internal fun fireIapAttemptEvent(revenue: Double, currency: String, productId: String, storeIdentifier: String, orderId: String, localPrice: Double, localCurrencyCode: String) {
        val inst = instance
        inst?.fireIapAttemptEvent(revenue, currency, productId, storeIdentifier, orderId, localPrice, localCurrencyCode)
    }

    internal fun verifyAndTrackPurchase(revenue: Double, currency: String, productId: String, storeIdentifier: String, orderId: String, localPrice: Double, localCurrencyCode: String) {
        val inst = instance
        inst?.verifyAndTrackPurchase(revenue, currency, productId, storeIdentifier, orderId, localPrice, localCurrencyCode)
    }
    
    internal fun sendMainContentVariantUserStatus(fireTracking: Boolean) {
        val inst = instance
        inst?.sendMainContentVariantUserStatus(fireTracking)
    }

    internal fun sendMainContentLevelAsString(data: String) {
        val inst = instance
        inst?.sendMainContentLevelAsString(data)
    }

    internal fun sendMireVikSDKInitCallbackToUnity() {
        val inst = instance
        inst?.sendMireVikSDKInitCallbackToUnity()
    }

    internal fun kickRuntimesLoader(): CompletableFuture<Void?> {
        var f: CompletableFuture<Void?>? = null
        val inst = instance
        if (inst != null) {
            f = inst.kickRuntimesLoader()
        }
        // Either an unset instance or a null future from Java ends in an already completed future.
        // Callers can therefore chain on or wait for the result without a null check; the two kick
        // methods below behave the same way.
        return if (f != null) f else CompletableFuture.completedFuture(null)
    }

    internal fun kickExperimentsLoader(): CompletableFuture<Void?> {
        var f: CompletableFuture<Void?>? = null
        val inst = instance
        if (inst != null) {
            f = inst.kickExperimentsLoader()
        }
        return if (f != null) f else CompletableFuture.completedFuture(null)
    }

    internal fun kickLegacyHistoricLoader(): CompletableFuture<Void?> {
        var f: CompletableFuture<Void?>? = null
        val inst = instance
        if (inst != null) {
            f = inst.kickLegacyHistoricLoader()
        }
        return if (f != null) f else CompletableFuture.completedFuture(null)
    }

    internal fun runtimesLoadFailed(): Boolean {
        val inst = instance
        // An unset instance reports no failure, and the experiments and legacy historic checks
        // below behave the same way.
        return inst != null && inst.runtimesLoadFailed()
    }

    internal fun experimentsLoadFailed(): Boolean {
        val inst = instance
        return inst != null && inst.experimentsLoadFailed()
    }

    internal fun legacyHistoricLoadFailed(): Boolean {
        val inst = instance
        return inst != null && inst.legacyHistoricLoadFailed()
    }

}
