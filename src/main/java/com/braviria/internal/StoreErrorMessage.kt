/*
 * Supplies the fixed log text used when storing a message fails.
 */
package com.braviria.internal

internal object StoreErrorMessage : () -> String {
    override fun invoke(): String = "Couldn't store message"
}
