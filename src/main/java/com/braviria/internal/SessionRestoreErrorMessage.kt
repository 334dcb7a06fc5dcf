/*
 * Lazily builds the log text for a failed session restore.
 */
package com.braviria.internal

internal object SessionRestoreErrorMessage : () -> String {
    override fun invoke() = "Couldn't restore session from cache."
}
