/*
 * The interstitial form of the shared ad controller. It reports INTERSTITIAL as its type and
 * stores a show listener as adCallback, wrapped in InterstitialAdBridge; a null listener clears
 * the callback.
 */
package com.braviria.internal

import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdShowListener

internal class InterstitialAdController : AbstractAdController(), InterstitialAd {
    override val adType: AdType = AdType.INTERSTITIAL

    override fun setOnAdShowListener(listener: InterstitialAdShowListener?) {
        adCallback = listener?.let { InterstitialAdBridge(this, it) }
    }
}
