/*
 * Function object that returns the string it was constructed with on every call.
 */
package com.braviria.internal

internal class ConstantProvider(private val value: String) : () -> String {
    override fun invoke(): String {
        return value
    }
}
