/*
 * Adapts AdCallback events to an InterstitialAdShowListener. Each callback wraps this bridge in a
 * small callable and passes it to MainThreadUtils.runOnMainThread, so the listener is reached
 * through those callables; AdFailedPlayNotifier, for example, reads the listener and the ad back
 * from the bridge.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdShowListener

class InterstitialAdBridge(
    val ad: InterstitialAd,
    val listener: InterstitialAdShowListener
) : AdCallback {
    override fun onAdClicked() {
        MainThreadUtils.runOnMainThread(AdClickAction(this))
    }

    override fun onAdDisplayed() {
        MainThreadUtils.runOnMainThread(AdDisplayedCallback(this))
    }

    override fun onAdFinished() {
        MainThreadUtils.runOnMainThread(AdFinishedCallback(this))
    }

    override fun onAdFailedPlay(error: AptError) {
        MainThreadUtils.runOnMainThread(AdFailedPlayNotifier(this, error))
    }
}
