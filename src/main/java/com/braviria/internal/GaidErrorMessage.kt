/*
 * Supplies one constant log message string through invoke.
 */
package com.braviria.internal

internal object GaidErrorMessage : () -> String {
    override fun invoke() = "Couldn't request GAID"
}
