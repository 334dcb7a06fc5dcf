/*
 * Returns the same captured string on every call, as a log message supplier.
 */
package com.braviria.internal

internal class StringSupplierLambda(private val value: String) : () -> String {
    override fun invoke(): String = value
}
