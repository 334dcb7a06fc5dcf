/*
 * Supplies fixed log text for when the user agent cannot be read.
 */
package com.braviria.internal

internal object UserAgentErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't get user agent"
    }
}
