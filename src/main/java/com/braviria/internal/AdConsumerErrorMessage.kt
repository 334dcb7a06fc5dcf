/*
 * Lazily supplies the log message for a consumer that threw in onAdFailedLoad.
 */
package com.braviria.internal

internal object AdConsumerErrorMessage : () -> String {

    override operator fun invoke() = "onAdFailedLoad, consumer thrown exception"
}
