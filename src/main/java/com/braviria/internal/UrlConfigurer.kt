package com.braviria.internal

private class UrlConfigurer(
    private val settings: LossUrlConfig,
) : (ConfigBuilder) -> Unit {
    override fun invoke(builder: ConfigBuilder) {
        // Accepting all statuses is the inverse of acceptOnly2xx.
        builder.acceptAllStatuses = !settings.acceptOnly2xx
        builder.maxRetries = settings.maxRetries
    }
}
