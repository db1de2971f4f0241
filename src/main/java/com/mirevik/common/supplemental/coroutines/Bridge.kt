package com.mirevik.common.supplemental.coroutines

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.platformLog
import kotlinx.coroutines.launch

/**
 * Java entry point into the KMP world.
 *
 * Java code calls [launch] to run an arbitrary suspend [body] inside the
 * SDK's features scope; the [callback] is invoked with the body's return
 * value. If the body throws, [fallback] determines the value delivered to
 * [callback], so a suspend exception from the body never escapes into Java.
 *
 * #### Adapter contract — T must be a Java-friendly type
 *
 * `T` should not be a Kotlin inline value class, an unsigned primitive,
 * or a Kotlin collection group — Java sees the underlying type and any
 * mismatch surfaces as `ClassCastException` when the value flows into
 * a `Cont<T>`-style callback.
 *
 * @param T the body's return type. Must be a Java-friendly Kotlin type
 *          (no inline class, no unsigned primitive). Adapter authors are
 *          responsible for coercing the resulting Kotlin value into a
 *          Java-safe type inside the body itself.
 */
public object Bridge {

    /**
     * Returns at once. callback runs later inside the features scope, not on the caller's thread.
     */
    public fun <T : Any?> launch(
        body: suspend () -> T,
        callback: (T) -> Unit,
        fallback: (Throwable) -> T,
    ) {
        CoroutineManager.scopeFeatures.launch {
            val value: T = try {
                body()
            } catch (t: Throwable) {
                platformLog("MireVikSDK: Kmp: Bridge.launch: body threw: $t")
                // An exception thrown by fallback itself is not caught here and reaches the scope.
                fallback(t)
            }
            try {
                callback(value)
            } catch (t: Throwable) {
                // Suppress so a failing callback never reaches the scope's exception handler.
                platformLog("MireVikSDK: Kmp: Bridge.launch: callback threw: $t")
            }
        }
    }
}
