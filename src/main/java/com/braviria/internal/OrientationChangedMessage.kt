package com.braviria.internal

/**
 * Builds the log text only when the logger calls it.
 */
private class OrientationChangedMessage(
    private val orientation: Int,
) : () -> String {
    override fun invoke(): String {
        return "OrientationChangedDetector onChanged: $orientation"
    }
}
