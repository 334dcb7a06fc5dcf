/*
 * Show events of a rewarded ad, all with empty defaults. A listener that doesn't override
 * onAdFinished never learns that the reward was earned.
 */
package com.braviria.ads

/**
 * What a shown rewarded ad reports, on the main thread; onAdFinished grants the reward.
 */
public abstract class RewardedAdShowListener {
    public open fun onAdDisplayed(advertising: RewardedAd) {}

    public open fun onAdClicked(advertising: RewardedAd) {}

    public open fun onAdFinished(advertising: RewardedAd) {}

    public open fun onAdFailedPlay(advertising: RewardedAd, error: AptError) {}
}
