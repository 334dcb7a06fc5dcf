/*
 * Narrows the generic onAdLoaded to InterstitialAd with a cast. The bridge is final, so subclasses
 * implement only the typed overload.
 */
package com.braviria.ads

public abstract class InterstitialAdLoadCallback : AdLoadCallback {
    public abstract fun onAdLoaded(advertising: InterstitialAd)

    final override fun onAdLoaded(ad: Advertising) {
        onAdLoaded(ad as InterstitialAd)
    }
}
