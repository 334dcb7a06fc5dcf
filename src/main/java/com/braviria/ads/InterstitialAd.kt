/*
 * An interstitial ad. load creates a new InterstitialAdController for every call, and that
 * controller reports to the callback. A loaded ad takes a show listener, and null clears it.
 */
package com.braviria.ads

import com.braviria.internal.InterstitialAdController

public interface InterstitialAd : Advertising {
    public fun setOnAdShowListener(listener: InterstitialAdShowListener?)

    public companion object {
        // @JvmStatic lets Java call InterstitialAd.load without going through Companion.
        @JvmStatic
        public fun load(request: AdRequest?, callback: InterstitialAdLoadCallback) {
            InterstitialAdController().loadAd(request, callback)
        }
    }
}
