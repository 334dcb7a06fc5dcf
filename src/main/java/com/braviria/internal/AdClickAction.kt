/*
 * Reports a click by calling the bridge listener's onAdClicked with the bridge's own ad object.
 */
package com.braviria.internal

import com.braviria.InternalAPI

@InternalAPI
internal class AdClickAction(private val ad: InterstitialAdBridge) : () -> Unit {
    override fun invoke() {
        ad.listener.onAdClicked(ad.ad)
    }
}
