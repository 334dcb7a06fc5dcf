/*
 * Ktor retry predicate: retries every response whose status is outside 200..299, so 304, 404 and
 * 500 all retry.
 */
package com.braviria.internal

import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.request.HttpRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

internal object RetryOnUnsuccessfulStatus : Function3<HttpRequestRetry.ShouldRetryContext, HttpRequest, HttpResponse, Boolean> {
    override fun invoke(
        context: HttpRequestRetry.ShouldRetryContext,
        request: HttpRequest,
        response: HttpResponse,
    ): Boolean = !response.status.isSuccess()
}
