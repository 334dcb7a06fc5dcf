/*
 * Builds a message with an unrecognised value's runtime class and its string form.
 */
package com.braviria.internal

internal class UnknownTypeMessage(private val value: Any) : Function0<String> {

    override fun invoke(): String {
        return "Unknown type: ${value.javaClass} - $value"
    }
}
