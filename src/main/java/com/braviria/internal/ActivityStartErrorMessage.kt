/*
 * Supplies a constant error message through a no-argument function returning String.
 */
package com.braviria.internal

internal object ActivityStartErrorMessage : () -> String {
    override fun invoke() = "Couldn't start BraviriaActivity"
}
