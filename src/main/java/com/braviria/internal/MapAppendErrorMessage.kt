/*
 * Builds a log message naming the map that could not be appended, calling its toString only when
 * invoked.
 */
package com.braviria.internal

internal class MapAppendErrorMessage(private val value: Map<*, *>) : () -> String {
    override fun invoke(): String {
        return "Couldn't append $value as Map<String, Any>"
    }
}
