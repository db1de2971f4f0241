/*
 * Lets coroutines suspend on a CompletableFuture until it completes.
 */
package com.mirevik.common.util

import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resumes the coroutine with the future's result, or rethrows its exception.
 */
suspend fun <T> CompletableFuture<T>.awaitKmp() : T = suspendCancellableCoroutine { cont ->
    whenComplete { result, e ->
        if (e != null) cont.resumeWithException(e) else cont.resume(result)
    }
    // Cancelling the coroutine also cancels the future.
    cont.invokeOnCancellation {
        cancel(false)
    }
}
