/*
 * Builds the log text for an unreadable message on invoke, appending the given detail.
 */
package com.braviria.internal

internal class MessageReadErrorMessage(private val detail: String) : () -> String {
    override fun invoke(): String {
        return "Couldn't read a message: $detail."
    }
}
