/*
 * Supplies the fixed log message used when requesting the ASID fails.
 */
package com.braviria.internal

internal object AsidRequestErrorMessage2 : () -> Any? {
    override fun invoke(): Any = "Couldn't request ASID"

}
