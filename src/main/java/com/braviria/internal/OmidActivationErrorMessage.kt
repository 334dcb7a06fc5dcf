/*
 * Supplies the fixed log message for a failed Omid SDK activation.
 */
package com.braviria.internal

internal object OmidActivationErrorMessage : () -> Any? {
    override fun invoke(): Any = "Couldn't activate Omid SDK."

}
