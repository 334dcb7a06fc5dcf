/*
 * Logs an outgoing Ktor request by writing its method, URL and headers into a LogBuffer attached
 * to the request. A background writer copies the body through a channel and appends it to the same
 * buffer when it finishes. logRequest returns whatever writeContent builds from the content and
 * that channel.
 */
package com.braviria.internal

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.charset
import io.ktor.http.content.OutgoingContent
import io.ktor.util.AttributeKey
import io.ktor.utils.io.ByteChannel

import java.util.TreeSet

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class RequestLogger(
    val headersToRedact: TreeSet<String>
) {
    companion object {
        val trackingPlugin = TrackingHttpPlugin()
        val loggerKey = AttributeKey<LogBuffer>("BraviriaLogger")
    }

    @OptIn(DelicateCoroutinesApi::class)
    suspend fun logRequest(request: HttpRequestBuilder): OutgoingContent? {
        // The body must already be OutgoingContent; any other body type makes this cast throw.
        val content = request.body as OutgoingContent
        val buffer = LogBuffer()

        // Storing the buffer under loggerKey lets code holding the same request look it up.
        request.attributes.put(loggerKey, buffer)
        val builder = StringBuilder().apply {
            append("--> ${request.method.value} ${Url(request.url)}")
            append('\n')

            content.contentType?.also {
                appendHeader(HttpHeaders.ContentType, it.toString())
            }

            content.contentLength?.also {
                appendHeader(HttpHeaders.ContentLength, it.toString())
            }

            // Request headers are listed first, then the content's own headers.
            appendHeaders(request.headers.entries(), headersToRedact)
            appendHeaders(content.headers.entries(), headersToRedact)
        }.toString()

        if (builder.isNotEmpty()) {
            buffer.appendLine(builder.trim())
        }

        if (builder.isEmpty()) {
            if (buffer.markFlushedIfNeeded()) {
                val text = buffer.getLastRequest().toString().trim()
                if (text.isNotEmpty()) {
                    LogCategory.NETWORK.log(ConstantProvider(text))
                }
            }
            return null
        }

        val bodyBuilder = StringBuilder()
        // A content type without a charset parameter falls back to UTF-8 for decoding the logged
        // body.
        val charset = content.contentType?.charset() ?: Charsets.UTF_8
        val channel = ByteChannel(false)
        val block = HttpLogBodyWriter(channel, charset, request, bodyBuilder, content)
        // Unconfined runs the writer on the calling thread until its first suspension, and
        // GlobalScope ties the job to no caller's lifetime.
        val job = GlobalScope.launch(Dispatchers.Unconfined) { block.writeBody() }
        // When the writer job completes, the body joins the log entry; a failed write flushes it.
        job.invokeOnCompletion { cause ->
            if (cause != null) LogBufferFlusher(buffer, bodyBuilder)(cause)
            else buffer.buffer.append(bodyBuilder.toString().trim()).append('\n')
        }

        return writeContent(content, channel)
    }
}
