/*
 * Supplies the fixed log message for a failed loss URL notification, built only when invoked.
 */
package com.braviria.internal

internal object NotifyLossUrlErrorMessage : () -> String {
    override fun invoke(): String {
        return "NotifyLossUrl error"
    }
}
