/*
 * The rewarded form of the shared ad controller. It reports REWARDED as its type and stores a show
 * listener as adCallback, wrapped in RewardedAdCallback; a null listener clears it.
 */
package com.braviria.internal

import com.braviria.ads.RewardedAd
import com.braviria.ads.RewardedAdShowListener

internal class RewardedAdController : AbstractAdController(), RewardedAd {
    override val adType: AdType = AdType.REWARDED

    override fun setOnAdShowListener(listener: RewardedAdShowListener?) {
        adCallback = listener?.let { RewardedAdCallback(this, it) }
    }
}
