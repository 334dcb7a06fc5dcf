/*
 * Supplies, on demand, the log text stating that the Omid SDK is inactive.
 */
package com.braviria.internal

internal object OmidInactiveMessage : () -> String {

    override fun invoke(): String = "Omid SDK is not active."
}
