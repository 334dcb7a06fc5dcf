/*
 * Supplies a fixed log message for a failure to create the gaid provider.
 */
package com.braviria.internal

internal object GaidProviderErrorMessage : () -> String {

    override fun invoke(): String {
        return "Couldn't create gaid provider"
    }
}
