/*
 * Logs a Ktor response: a status line with the URL and duration, the headers with owner-configured
 * redaction, and then either the body or the reason it was left out. Output goes into a local
 * builder. The finally block appends it, trimmed, to the per-call buffer found in the call
 * attributes and flushes that buffer on every path, including early returns and errors.
 */
package com.braviria.internal

import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.http.contentType
import io.ktor.utils.io.core.readText

internal class ResponseLogger(
    private val owner: RequestLogger,
) {
    suspend operator fun invoke(response: HttpResponse) {
        val logBuffer = response.call.attributes[RequestLogger.loggerKey]
        val logBuilder = StringBuilder()

        try {
            val request = response.call.request
            val url = request.url
            // For example, a request timestamp of 1500 and a response timestamp of 1620 give
            // 120ms.
            val durationMs = response.responseTime.timestamp - response.requestTime.timestamp
            val headers = response.headers.entries()

            logBuilder.append("<-- ${response.status} $url (${durationMs}ms)").appendLine()
            logBuilder.appendHeaders(headers = headers, headersToRedact = owner.headersToRedact)

            val stream = response.content
            // This waits until bytes can be read or the channel closes, so a count of zero below
            // means the body is empty.
            stream.awaitContent()

            if (stream.availableForRead <= 0) {
                logBuilder.append("<-- END HTTP").appendLine()
                return
            }

            // When either header check passes, the body is never read.
            if (HttpUtils.hasSupportedContentType(headers) || HttpUtils.hasSupportedContentEncoding(headers)) {
                logBuilder.append("<-- END HTTP (encoded body omitted)").appendLine()
                return
            }

            // UTF-8 is used when the content type has no charset.
            val charset = response.contentType()?.charset() ?: Charsets.UTF_8

            // A read failure becomes null and is then logged like a binary body.
            val responseBody = runCatching {
                stream.readRemaining().readText(charset)
            }.getOrNull()

            if (responseBody.isNullOrEmpty() || !HttpUtils.isValidHeaderValue(responseBody)) {
                logBuilder
                    .append("<-- END HTTP (binary ${stream.totalBytesRead}-byte body omitted)")
                    .appendLine()

                return
            }

            logBuilder
                .appendLine()
                .append(responseBody)
                .appendLine()
                .append("<-- END HTTP (${response.content.totalBytesRead}-byte body)")
                .appendLine()
        } catch (e: Throwable) {
            // Logging errors stop here and are not rethrown, and the finally block still writes
            // whatever was built so far.
            LogCategory.NETWORK.e(e) { "Cannot log ktor response with error: $e" }
        } finally {
            logBuffer.buffer.append(logBuilder.toString().trim())
            logBuffer.flush()
        }
    }
}
