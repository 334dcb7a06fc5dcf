/*
 * Appends the closing part of an HTTP request log entry to a shared builder. It chooses among four
 * endings based on the request body read from a channel and the encoding headers of the request
 * and content.
 */
package com.braviria.internal

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.core.readText

import java.nio.charset.Charset

internal class HttpLogBodyWriter(
    private val channel: ByteChannel,
    private val charset: Charset,
    private val request: HttpRequestBuilder,
    private val logBuilder: StringBuilder,
    private val content: OutgoingContent
) {

    /**
     * Write body to log if it's present and supported
     */
    suspend fun writeBody() {
        // A read failure is treated like an empty body, so the entry ends with only the method.
        val requestBody = runCatching { channel.readRemaining().readText(charset) }.getOrNull()
        val method = request.method.value
        if (requestBody.isNullOrEmpty()) {
            logBuilder.append("--> END $method").appendLine()
        } else if (HttpUtils.hasSupportedContentEncoding(request.headers.entries()) || HttpUtils.hasSupportedContentEncoding(content.headers.entries())) {
            // Encoded bodies are never printed. Both the request headers and the content headers
            // are checked.
            logBuilder.append("--> END $method (encoded body omitted)").appendLine()
        } else if (HttpUtils.isValidHeaderValue(requestBody)) {
            // The body is printed only when it passes the header-value check. The size comes from
            // the channel's total bytes read, so a 12-byte body ends with "(12-byte body)".
            logBuilder.append(requestBody).appendLine()
                .append("--> END $method (${channel.totalBytesRead}-byte body)").appendLine()
        } else {
            // Anything else is treated as binary, and only its size is logged.
            logBuilder.append("--> END $method (binary ${channel.totalBytesRead}-byte body omitted)")
                .appendLine()
        }
    }
}
