/*
 * Wraps a Ktor OutgoingContent so its body is read from a supplied ByteChannel. Content type,
 * length, status, headers and attributes still come from the original content.
 */
package com.braviria.internal

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.AttributeKey
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel

internal class ChannelOutgoingContent(
    private val originalContent: OutgoingContent,
    private val channel: ByteChannel
) : OutgoingContent.ReadChannelContent() {
    override val contentType: ContentType? = originalContent.contentType
    /**
     * The length is copied unchanged, so a non-null value must match the number of bytes the
     * channel delivers.
     */
    override val contentLength: Long? = originalContent.contentLength
    override val status: HttpStatusCode? = originalContent.status
    override val headers: Headers = originalContent.headers
    /**
     * Returns the same channel on every call, so the body can only be consumed once.
     */
    override fun readFrom(): ByteReadChannel {
        return channel
    }

    /**
     * Attributes are delegated, so properties set through the wrapper are the original's
     * properties.
     */
    override fun <T : Any> getProperty(key: AttributeKey<T>): T? {
        return originalContent.getProperty(key)
    }

    override fun <T : Any> setProperty(key: AttributeKey<T>, value: T?) {
        originalContent.setProperty(key, value)
    }
}
