/*
 * Applies the given retry cap to Ktor's HttpRequestRetry configuration. It installs shared objects
 * as the response retry condition, the exception retry condition and the delay function.
 */
package com.braviria.internal

import io.ktor.client.plugins.HttpRequestRetry

internal class RetryConfigurer(private val maxRetries: Int) : (HttpRequestRetry.Configuration) -> Unit {

    override operator fun invoke(config: HttpRequestRetry.Configuration) {
        config.maxRetries = maxRetries
        config.retryIf(block = RetryOnUnsuccessfulStatus)
        config.retryOnExceptionIf(block = RetryOnExceptionPredicate)
        config.delayMillis(block = ZeroDelayFunction)
    }
}
