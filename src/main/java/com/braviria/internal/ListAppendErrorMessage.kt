/*
 * Builds a log message naming the list that could not be appended, calling its toString only when
 * invoked.
 */
package com.braviria.internal

internal class ListAppendErrorMessage(private val value: List<*>) : () -> String {
    override fun invoke(): String {
        return "Couldn't append $value as List<*>"
    }
}
