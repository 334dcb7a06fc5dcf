/*
 * Builds the text for a value that couldn't be appended as a primitive; a null value is printed as
 * null.
 */
package com.braviria.internal

internal class AppendPrimitiveErrorMessage(
    private val value: Any?,
) : Function0<String> {

    override fun invoke(): String {
        return "Couldn't append $value as primitive"
    }
}
