package com.braviria.internal

/**
 * Supplies a constant error message through a no-argument function returning String.
 */
internal object VolumeErrorMessage : () -> String {
    override fun invoke() = "Couldn't get system volume"
}
