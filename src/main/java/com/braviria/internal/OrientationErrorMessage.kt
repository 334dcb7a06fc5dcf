/*
 * Returns a fixed message about an exception in onOrientationChanged.
 */
package com.braviria.internal

internal object OrientationErrorMessage : () -> String {

    override fun invoke(): String =
        "onOrientationChanged got an exception"
}
