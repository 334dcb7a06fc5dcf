/*
 * Supplies the fixed log text for a failed video position update.
 */
package com.braviria.internal

internal object VideoPositionErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't updateVideoCurrentPosition"
    }
}
