/*
 * Builds the orientation-change log text only when invoked, so the string is never formatted
 * unless it is actually logged.
 */
package com.braviria.internal

internal class OrientationChangedMessage(
    private val orientation: Int,
) : () -> String {
    override fun invoke(): String {
        return "OrientationChangedDetector onChanged: $orientation"
    }
}
