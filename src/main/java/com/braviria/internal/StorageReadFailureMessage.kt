/*
 * Supplies the log text used when reading a stored message fails.
 */
package com.braviria.internal

internal object StorageReadFailureMessage : () -> String {
    override fun invoke() = "Couldn't read message from storage"
}
