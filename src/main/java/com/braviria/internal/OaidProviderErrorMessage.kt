package com.braviria.internal

/**
 * Supplies a constant error message through a no-argument function returning String.
 */
internal object OaidProviderErrorMessage : () -> String {
    override fun invoke() = "Couldn't create oaid provider"
}
