/*
 * Supplier that returns the same string on every call.
 */
package com.braviria.internal

internal class ConstantStringSupplier(val value: String) : () -> String {
    override fun invoke(): String = value
}
