/*
 * Builds a log text naming, through its toString, a message that couldn't be queued.
 */
package com.braviria.internal

internal class QueueAddFailureMessage(
    private val message: ServerMessage,
): () -> String {
    override fun invoke() = "Couldn't add message to queue: $message"
}
