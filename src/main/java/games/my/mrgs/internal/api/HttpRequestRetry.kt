/*
 * Holds a request's own retry predicate over the retry number, the request and its response. Each
 * configuration call replaces the predicate rather than adding to it.
 */
package games.my.mrgs.internal.api

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP

/**
 * Per-request retry policy, read by the retry interceptors before each retry.
 */
@RestrictTo(LIBRARY_GROUP)
class HttpRequestRetry {

    /**
     * retryCount is the 1-based number of the retry about to be made.
     */
    class ShouldRetryContext(val retryCount: Int)

    class Configuration {
        /**
         * Allows every retry by default, leaving the limit to the interceptor.
         */
        @JvmField
        var shouldRetry: (ShouldRetryContext, HttpRequest, HttpResponse) -> Boolean = { _, _, _ -> true }

        fun noRetry() {
            // Refuses every retry, whatever the interceptor's own rule says.
            shouldRetry = { _, _, _ -> false }
        }

        /**
         * Retries only 5xx responses, at most maxRetries times.
         */
        fun retryOnServerErrors(maxRetries: Int = 3) {
            // With the default 3, retries 1 to 3 of a 503 are allowed and retry 4 is refused; a
            // 404 is never retried.
            shouldRetry = { context, _, response -> context.retryCount <= maxRetries && response.code() in 500..599 }
        }
    }
}
