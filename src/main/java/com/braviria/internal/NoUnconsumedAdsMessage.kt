/*
 * Supplies a fixed log message when the ad cache has nothing unconsumed.
 */
package com.braviria.internal

internal object NoUnconsumedAdsMessage : () -> String {

    override fun invoke(): String {
        return "There is no unconsumed ads in the cache"
    }
}
