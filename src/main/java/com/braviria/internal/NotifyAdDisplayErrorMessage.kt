/*
 * Supplies a fixed error text as a () -> String, for lazy-message parameters.
 */
package com.braviria.internal

internal object NotifyAdDisplayErrorMessage : () -> String {

    override fun invoke(): String = "NotifyAdDisplayError error"
}
