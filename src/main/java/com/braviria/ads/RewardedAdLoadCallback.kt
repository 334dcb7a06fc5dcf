/*
 * Casts the generic loaded ad to RewardedAd and passes it to the typed onAdLoaded. The cast throws
 * if a controller hands over another kind of ad.
 */
package com.braviria.ads

public abstract class RewardedAdLoadCallback : AdLoadCallback {
    public abstract fun onAdLoaded(advertising: RewardedAd)

    final override fun onAdLoaded(ad: Advertising) {
        onAdLoaded(ad as RewardedAd)
    }
}
