/*
 * Suspends the calling coroutine until a CompletableFuture completes, then resumes it with the
 * result or throws the failure.
 */
package quarivia.util

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun <T> CompletableFuture<T>.await(): T = suspendCoroutine { safeContinuation ->
    whenComplete { result, error ->
        if (error == null) {
            @Suppress("UNCHECKED_CAST")
            safeContinuation.resume(result as T)
        } else {
            // Prefer the underlying cause of a wrapped failure
            var cause = (error as? CompletionException)?.cause
            // A failure that is not a CompletionException, or one without a cause, is thrown
            // unchanged.
            if (cause == null) cause = error
            safeContinuation.resumeWithException(cause)
        }
    }
}
