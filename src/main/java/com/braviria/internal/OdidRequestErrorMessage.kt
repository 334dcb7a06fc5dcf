package com.braviria.internal

/**
 * Supplies a constant error message through a no-argument function returning String.
 */
internal object OdidRequestErrorMessage : () -> String {
    override fun invoke() = "Couldn't request ODID"
}
