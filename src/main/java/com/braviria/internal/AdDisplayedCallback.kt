/*
 * Each time this no-argument callback is invoked, it passes the holder's current ad to its
 * listener's onAdDisplayed.
 */
package com.braviria.internal

internal class AdDisplayedCallback(
    private val adHolder: InterstitialAdBridge,
) : Function0<Unit> {

    override fun invoke() {
        adHolder.listener.onAdDisplayed(adHolder.ad)
    }
}
