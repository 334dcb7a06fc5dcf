/*
 * Supplies the fixed log message for a failed file copy, built only when invoked.
 */
package com.braviria.internal

internal object CopyFileErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't copy file"
    }
}
