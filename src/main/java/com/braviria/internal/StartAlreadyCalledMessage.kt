/*
 * Supplies a fixed log message for repeated start calls.
 */
package com.braviria.internal

internal object StartAlreadyCalledMessage : () -> String {
    override fun invoke() = "Calling start multiple times."
}
