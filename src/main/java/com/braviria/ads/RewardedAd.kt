/*
 * A rewarded ad. load creates a new RewardedAdController for every call, and a loaded ad takes a
 * show listener, which null clears.
 */
package com.braviria.ads

import com.braviria.internal.RewardedAdController

public interface RewardedAd : Advertising {
    public fun setOnAdShowListener(listener: RewardedAdShowListener?)

    public companion object {
        @JvmStatic
        public fun load(request: AdRequest?, callback: RewardedAdLoadCallback) {
            RewardedAdController().loadAd(request, callback)
        }
    }
}
