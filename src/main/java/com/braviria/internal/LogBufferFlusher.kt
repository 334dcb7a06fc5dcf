/*
 * Appends the builder's trimmed text to the shared LogBuffer on each call. Only the first caller
 * to flip flushed logs the trimmed buffer, once.
 */
package com.braviria.internal

internal class LogBufferFlusher(
    private val sb: LogBuffer,
    private val builder: StringBuilder,
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        val stackTrace = builder
            .toString()
            .trim()

        sb.buffer.append(stackTrace).append('\n')

        if (sb.flushed.compareAndSet(false, true)) {
            val logs = sb.buffer.trim().toString()

            // flushed stays true here, so an empty first flush means nothing is logged later.
            if (logs.isEmpty()) return

            LogCategory.NETWORK.i { logs }
        }
    }
}
