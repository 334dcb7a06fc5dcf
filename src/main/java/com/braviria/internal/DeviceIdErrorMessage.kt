/*
 * Supplies, on demand, the log text for a failed device id provider.
 */
package com.braviria.internal

internal object DeviceIdErrorMessage : () -> String {

    override fun invoke(): String = "Couldn't create MRGS device id provider"
}
