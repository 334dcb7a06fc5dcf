/*
 * Sets up each Ktor client it is given with request tracking, Ktor's default request retrying, and
 * timeouts from TimeoutConfig.
 */
package com.braviria.internal

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout

internal object HttpClientConfigurer : (HttpClientConfig<*>) -> Unit {
    override fun invoke(config: HttpClientConfig<*>) {
        config.install(RequestLogger.trackingPlugin)
        config.install(HttpRequestRetry)
        config.install(HttpTimeout, TimeoutConfig)
    }
}
