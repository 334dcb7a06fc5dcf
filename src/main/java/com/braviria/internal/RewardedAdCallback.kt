/*
 * Bridges AdCallback notifications for a rewarded ad to a RewardedAdShowListener, running each of
 * the four callbacks on the main thread through MainThreadUtils. Display, finish and click go
 * through action objects given this callback, while failure calls the listener's onAdFailedPlay
 * with the ad and error directly.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.ads.RewardedAd
import com.braviria.ads.RewardedAdShowListener

internal class RewardedAdCallback(val ad: RewardedAd, val listener: RewardedAdShowListener) : AdCallback {
    override fun onAdDisplayed() {
        MainThreadUtils.runOnMainThread(AdDisplayedAction(this))
    }

    override fun onAdFinished() {
        MainThreadUtils.runOnMainThread(AdFinishedAction(this))
    }

    override fun onAdClicked() {
        MainThreadUtils.runOnMainThread(AdClickNotifier(this))
    }

    override fun onAdFailedPlay(error: AptError) {
        MainThreadUtils.runOnMainThread {
            listener.onAdFailedPlay(ad, error)
        }
    }

}
