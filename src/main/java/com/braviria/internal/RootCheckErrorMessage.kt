/*
 * Supplies a fixed log message for a failed root check.
 */
package com.braviria.internal

internal object RootCheckErrorMessage : () -> String {

    override fun invoke() = "Couldn't check whether device is rooted"
}
