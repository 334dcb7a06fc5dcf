/*
 * Applies one timeout value to both the connect timeout and the whole-request timeout of a Ktor
 * timeout configuration. The socket timeout is not set here.
 */
package com.braviria.internal

import io.ktor.client.plugins.HttpTimeout

internal class TimeoutConfigurator(
    private val timeoutMillis: Long) :
    (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    /**
     * Set up timeout for server requests
     */
    override fun invoke(
        configuration: HttpTimeout.HttpTimeoutCapabilityConfiguration
    ) {
        configuration.connectTimeoutMillis = timeoutMillis
        configuration.requestTimeoutMillis = timeoutMillis
    }
}
