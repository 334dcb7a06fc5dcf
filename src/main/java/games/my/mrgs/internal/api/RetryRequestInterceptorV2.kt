/*
 * Sends the request down the chain and returns the response once the retries are used up or
 * another try is not wanted; a retry needs both the interceptor's predicate and the request's own
 * retry configuration to agree. The settings come from the block, which runs once on a fresh
 * Configuration at construction. Before retry n the thread sleeps n seconds. An IOException is
 * retried only when that is enabled, and it counts against the same limit. With the defaults, a
 * request answered 503 every time goes out four times and waits 1+2+3 = 6 s.
 */
package games.my.mrgs.internal.api

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit

/**
 * Retries a request by its own configuration; a request's own retry configuration can veto a
 * retry of its response.
 */
@RestrictTo(LIBRARY_GROUP)
class RetryRequestInterceptorV2(block: (Configuration) -> Unit) : Interceptor {

    constructor() : this({})

    private val configuration = Configuration().also(block)

    class Configuration {
        internal var maxRetries: Int = 3
        // The default retries any 5xx status, so 2xx and 4xx answers come back at once.
        internal var shouldRetry: (HttpRequestRetry.ShouldRetryContext, HttpRequest, HttpResponse) -> Boolean =
            { _, _, response -> response.code() in 500..599 }
        internal var shouldRetryOnException: Boolean = false

        fun setMaxRetries(value: Int) {
            // Zero is allowed and means one attempt with no retries.
            require(value >= 0) { "Only non-negative retry count is allowed" }
            maxRetries = value
        }

        fun retryIf(block: (HttpRequestRetry.ShouldRetryContext, HttpRequest, HttpResponse) -> Boolean) {
            shouldRetry = block
        }

        /**
         * When true, an IOException from the exchange is retried too, within the same limit.
         */
        fun retryOnException(value: Boolean) {
            shouldRetryOnException = value
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): HttpResponse {
        val request = chain.request()
        var retryCount = 0
        while (true) {
            val response = try {
                chain.proceed(request)
            } catch (e: IOException) {
                if (!configuration.shouldRetryOnException || retryCount >= configuration.maxRetries) throw e
                // A null response marks a failed exchange that will be retried, and it skips the
                // return check below.
                null
            }
            if (response != null &&
                    (retryCount >= configuration.maxRetries || !shouldRetry(retryCount + 1, request, response))) {
                return response
            }
            retryCount++
            try {
                // The wait grows linearly: 1 s, 2 s, 3 s...
                Thread.sleep(RETRY_DELAY * retryCount)
            } catch (e: InterruptedException) {
                // An interrupt ends the retries and stays set for the caller.
                Thread.currentThread().interrupt()
                // After a failed exchange there is no response to return, so the interrupt
                // surfaces as an InterruptedIOException, which a caller catching IOException also
                // receives.
                return response ?: throw InterruptedIOException("Interrupted while waiting to retry")
            }
        }
    }

    private fun shouldRetry(retryCount: Int, request: HttpRequest, response: HttpResponse): Boolean {
        val context = HttpRequestRetry.ShouldRetryContext(retryCount)
        // The request's predicate is asked only when the interceptor's own predicate agrees; a
        // missing configuration or predicate gives null, which counts as consent, so only an
        // explicit false vetoes.
        return configuration.shouldRetry(context, request, response) &&
                request.retryConfiguration?.shouldRetry?.invoke(context, request, response) != false
    }

    private companion object {
        val RETRY_DELAY = TimeUnit.SECONDS.toMillis(1)
    }
}
