/*
 * Returns the fixed message for a skipped remote config restore when no cache exists.
 */
package com.braviria.internal

internal object RestoreConfigSkippedMessage : () -> String {

    override fun invoke(): String = "Restore remote config skipped, cause: no cache."
}
