/*
 * Supplies a fixed log message for a failed ODID request.
 */
package com.braviria.internal

internal object OdidRequestFailedMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't request ODID"
    }
}
