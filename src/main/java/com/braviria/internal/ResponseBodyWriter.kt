/*
 * Downloads an HTTP response body into a file by reading the body channel in packets and appending
 * each packet. On success it logs the source url and the file on NETWORK. On any exception it
 * deletes the file when so configured and rethrows.
 */
package com.braviria.internal

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.io.File
import java.net.URL
import kotlin.io.appendBytes
import kotlin.io.use

/**
 * deleteOnFailure decides whether a failed download removes the target file.
 */
internal class ResponseBodyWriter(
    private val deleteOnFailure: Boolean,
    private val targetFile: File,
    private val sourceUrl: URL
) {

    // Streams the response body into the target file; on failure the file may be removed.
    @Suppress("NestedBlockDepth")
    suspend fun download(response: HttpResponse) {
        try {
            // Taking the body as a ByteReadChannel streams it, so the whole body is never held in
            // memory at once.
            val channel: ByteReadChannel = response.body()
            while (!channel.isClosedForRead) {
                // Reads at most DEFAULT_BUFFER_SIZE bytes per packet; the packet is closed after
                // draining.
                val packet = channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong())
                packet.use {
                    while (!it.endOfInput) {
                        // Appends rather than overwrites, so any existing file content is kept
                        // ahead of the new bytes.
                        targetFile.appendBytes(it.readBytes())
                    }
                }
            }
            // Logged only once the channel is closed for read, which is after the whole body has
            // been written.
            LogCategory.NETWORK.log(FileLoadedMessage(sourceUrl, targetFile))
        } catch (e: Exception) {
            // Only an existing file is deleted, and only when configured; a partial file otherwise
            // remains.
            if (deleteOnFailure && targetFile.exists()) {
                try {
                    targetFile.delete()
                } catch (e1: Exception) {
                    // A delete failure is logged but not thrown, so the original download
                    // exception still propagates.
                    LogCategory.CORE.logError(e1, DeleteFileErrorMessage)
                }
            }
            // Rethrows so callers see the download failure even after cleanup.
            throw e
        }
    }
}
