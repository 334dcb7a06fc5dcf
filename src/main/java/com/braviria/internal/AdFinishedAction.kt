/*
 * Tells a rewarded ad's listener that the ad finished, passing along the ad.
 */
package com.braviria.internal

internal class AdFinishedAction(
    private val ad: RewardedAdCallback,
) : () -> Unit {
    override fun invoke() {
        ad.listener.onAdFinished(ad.ad)
    }
}
