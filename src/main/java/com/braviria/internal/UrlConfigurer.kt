/*
 * Applies the loss URL settings. Attempts are the first try plus retries, so maxRetries 2 gives 3
 * attempts.
 */
package com.braviria.internal

internal class UrlConfigurer(
    private val settings: LossUrlConfig,
) : (ConfigBuilder) -> Unit {
    override fun invoke(builder: ConfigBuilder) {
        builder.acceptsAnyStatusCode = !settings.acceptOnly2xx
        builder.maxAttempts = settings.maxRetries + 1
    }
}
