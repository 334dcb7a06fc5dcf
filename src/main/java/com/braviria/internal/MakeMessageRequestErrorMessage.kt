/*
 * Supplies the fixed log message for a failed message request, built only when invoked.
 */
package com.braviria.internal

internal object MakeMessageRequestErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't make message request"
    }
}
