/*
 * A header builder action that appends a User-Agent header, reading its value from the tracker's
 * user agent source on each call.
 */
package com.braviria.internal

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

internal class UserAgentHeaderSetter(
    private val source: ConfigTracker
) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append(HttpHeaders.UserAgent, source.userAgentSource.getUserAgent())
    }
}
