/*
 * Supplies the fixed log message for a failed directory deletion, built only when invoked.
 */
package com.braviria.internal

internal object DeleteDirectoryErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't delete directory"
    }
}
