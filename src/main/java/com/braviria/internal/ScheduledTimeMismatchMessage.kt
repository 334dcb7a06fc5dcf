/*
 * Builds log text on invoke for a message scheduled at another time, including the timestamp and
 * the message's string form.
 */
package com.braviria.internal

internal class ScheduledTimeMismatchMessage(
    private val timestamp: Long,
    private val message: ServerMessage
) : () -> String {
    override fun invoke(): String {
        return "Message is scheduled for another time($timestamp): $message"
    }
}
