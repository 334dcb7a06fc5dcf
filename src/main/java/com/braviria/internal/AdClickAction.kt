package com.braviria.internal

@InternalApi
private class AdClickAction(private val ad: InterstitialAdBridge) : () -> Unit {
    /**
     * Forwards the click to the listener with the wrapped ad.
     */
    override fun invoke() {
        ad.listener.onAdClicked(ad.ad)
    }
}
