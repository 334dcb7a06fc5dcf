/*
 * Ktor retry predicate: retries on any Exception but not on Errors such as OutOfMemoryError.
 */
package com.braviria.internal

import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.request.HttpRequestBuilder

internal object RetryOnExceptionPredicate : Function3<HttpRequestRetry.ShouldRetryContext, HttpRequestBuilder, Throwable, Boolean> {
    override fun invoke(
        context: HttpRequestRetry.ShouldRetryContext,
        request: HttpRequestBuilder,
        cause: Throwable,
    ): Boolean = cause is Exception
}
