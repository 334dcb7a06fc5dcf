/*
 * Writes a WriteChannelContent body into the WriterScope's channel. writeContent runs this inside
 * a writer coroutine so that such bodies can be streamed.
 */
package com.braviria.internal

import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.WriterScope

internal class WriteChannelContentWriter(private val content: OutgoingContent.WriteChannelContent) {
    suspend fun write(scope: WriterScope) {
        content.writeTo(scope.channel)
    }
}
