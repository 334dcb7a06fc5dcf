/*
 * Lazily builds the log text for a failed Omid activation.
 */
package com.braviria.internal

internal object OmidActivationErrorMessage2 : () -> String {
    override fun invoke() = "Couldn't activate Omid SDK"
}
