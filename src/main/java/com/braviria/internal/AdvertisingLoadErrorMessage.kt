/*
 * Supplies a fixed log message for a failed advertising load.
 */
package com.braviria.internal

internal object AdvertisingLoadErrorMessage : () -> String {

    override fun invoke(): String {
        return "Couldn't load advertising"
    }
}
