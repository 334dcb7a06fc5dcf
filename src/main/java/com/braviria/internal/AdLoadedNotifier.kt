/*
 * Wraps a load callback and an ad controller as a no-argument function that reports that
 * controller as loaded when invoked.
 */
package com.braviria.internal

import com.braviria.ads.AdLoadCallback

internal class AdLoadedNotifier(
    private val callback: AdLoadCallback,
    private val advert: AbstractAdController
) : Function0<Unit> {
    /**
     * Calls [callback] with provided [advert]
     */
    override fun invoke() {
        callback.onAdLoaded(advert)
    }
}
