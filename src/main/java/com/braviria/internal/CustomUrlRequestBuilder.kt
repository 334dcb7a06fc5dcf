/*
 * Configures a request as a GET to a custom URL. The supplied configuration runs first, so the
 * url, type and method set afterwards override it.
 */
package com.braviria.internal

import java.net.URL

internal class CustomUrlRequestBuilder internal constructor(
    private val configure: ConfigBuilder.() -> Unit,
    private val url: URL
) : (ConfigBuilder) -> Unit {

    override fun invoke(builder: ConfigBuilder) {
        configure(builder)
        builder.url = url
        builder.type = RequestModes.CUSTOM_URL
        builder.method = HttpMethod2.GET
    }
}
