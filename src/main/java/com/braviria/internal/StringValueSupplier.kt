/*
 * Wraps a fixed string as a no-argument supplier that returns it unchanged on every call.
 */
package com.braviria.internal

internal class StringValueSupplier(private val value: String) : () -> String {
    override fun invoke(): String {
        return value
    }
}
