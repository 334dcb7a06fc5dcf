/*
 * Callable that tells the bridge's listener a play failed, passing the bridge's ad and the stored
 * error.
 */
package com.braviria.internal

import com.braviria.ads.AptError

internal class AdFailedPlayNotifier(private val bridge: InterstitialAdBridge, private val error: AptError) : () -> Unit {
    override fun invoke() {
        bridge.listener.onAdFailedPlay(bridge.ad, error)
    }
}
