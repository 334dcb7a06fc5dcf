/*
 * Formats headers as text lines in a StringBuilder and masks chosen header names. writeContent
 * copies a request body into a target channel and returns content whose body can still be read
 * afterwards.
 */
package com.braviria.internal

import io.ktor.http.content.OutgoingContent
import io.ktor.util.copyToBoth
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope

internal fun StringBuilder.appendHeaders(
    headers: Set<Map.Entry<String, List<String>>>,
    headersToRedact: Set<String>
) {
    // Sorting with HeaderComparator gives a stable output order. A name found in headersToRedact
    // is printed as three asterisks, and the match is an exact, case-sensitive set lookup.
    for ((name, values) in headers.toList().sortedWith(HeaderComparator())) {
        val headerText = if (headersToRedact.contains(name)) {
            "***"
        } else {
            // Several values are joined with a semicolon, so ["a", "b"] becomes "a; b".
            values.joinToString("; ")
        }

        appendHeader(name, headerText)
    }
}

internal fun StringBuilder.appendHeader(name: String, text: String) {
    // Each header takes one line ending in a newline, for example "Accept: text/html\n".
    append("$name: $text").append('\n')
}

internal suspend fun writeContent(content: OutgoingContent, channel: ByteChannel): OutgoingContent {
    when (content) {
        is OutgoingContent.ByteArrayContent -> {
            // The bytes are already in memory, so the original content can be returned unchanged
            // once the channel is closed.
            channel.writeFully(content.bytes())
            channel.close()
            return content
        }

        // Streamed bodies are copied into the target channel and into a second channel
        // that backs the returned content.
        is OutgoingContent.ReadChannelContent -> {
            val subChannel = ByteChannel(autoFlush = false)
            content.readFrom().copyToBoth(channel, subChannel)
            return ChannelOutgoingContent(content, subChannel)
        }

        is OutgoingContent.WriteChannelContent -> {
            val subChannel = ByteChannel(autoFlush = false)
            // This content can only write into a channel, so a writer coroutine on
            // Dispatchers.Default produces its bytes, and that output is split in two like a
            // streamed body.
            @Suppress("DEPRECATION_ERROR")
            GlobalScope.writer(Dispatchers.Default, autoFlush = false) {
                WriteChannelContentWriter(content).write(this)
            }.channel.copyToBoth(channel, subChannel)
            return ChannelOutgoingContent(content, subChannel)
        }

        else -> {
            // Any other content kind writes nothing here, and closing the channel marks the body
            // as empty.
            channel.close()
            return content
        }
    }
}
