/*
 * Supplies the fixed log text used when reading the operator PLMN fails.
 */
package com.braviria.internal

internal object OperatorPlmnErrorMessage : Function0<String> {
    override fun invoke(): String = "Couldn't get operator plmn"
}
