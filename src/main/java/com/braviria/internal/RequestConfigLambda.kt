/*
 * Per-request Ktor settings: responses that are not successful throw, and the given timeout and
 * retry count are applied through their configurators.
 */
package com.braviria.internal

import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder

import kotlin.time.Duration

internal class RequestConfigLambda(
    private val timeout: Long,
    private val retryCount: Int,
) : Function1<HttpRequestBuilder, Unit> {
    override fun invoke(receiver: HttpRequestBuilder) {
        receiver.expectSuccess = true
        receiver.timeout(TimeoutConfigurator(timeout))
        receiver.retry(RetryConfigurer(retryCount))
    }
}
