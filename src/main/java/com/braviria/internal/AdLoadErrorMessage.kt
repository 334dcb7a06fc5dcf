/*
 * Supplies a constant error message through a no-argument function returning String.
 */
package com.braviria.internal

internal object AdLoadErrorMessage : () -> String {
    override fun invoke() = "Couldn't load advertising"
}
