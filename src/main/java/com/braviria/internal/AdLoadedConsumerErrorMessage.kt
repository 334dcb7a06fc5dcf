/*
 * Lazily builds the log text reported when the ad-loaded consumer throws.
 */
package com.braviria.internal

internal object AdLoadedConsumerErrorMessage : () -> String {
    override fun invoke() = "onAdLoaded, consumer thrown exception"
}
