/*
 * Builds a debug log line on demand, prefixed with the APTEnv tag.
 */
package com.braviria.internal

internal class DebugLogMessage(val message: String) : () -> String {
    override fun invoke(): String {
        return "[APTEnv] debug: $message"
    }
}
