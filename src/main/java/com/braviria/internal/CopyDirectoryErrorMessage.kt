/*
 * Supplies the fixed log message for a failed directory copy, built only when invoked.
 */
package com.braviria.internal

internal object CopyDirectoryErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't copy directory"
    }
}
