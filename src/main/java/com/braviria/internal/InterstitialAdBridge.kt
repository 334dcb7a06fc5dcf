package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdShowListener

class InterstitialAdBridge(
    val ad: InterstitialAd,
    val listener: InterstitialAdShowListener
) : AdCallback {
    override fun onAdStarted() {
        // Every callback is posted with runOnMainThread, so the listener does not run on the
        // thread that called the bridge.
        runOnMainThread(AdClickAction(this))
    }

    override fun onAdClicked() {
        runOnMainThread(AdDisplayedCallback(this))
    }

    override fun onAdClosed() {
        runOnMainThread(AdFinishedCallback(this))
    }

    override fun onAdFailedPlay(error: AptError) {
        runOnMainThread(AdFailedPlayNotifier(this, error))
    }
}
