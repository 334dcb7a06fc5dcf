/*
 * Callable that tells the target's listener its ad was displayed, passing the target's ad.
 */
package com.braviria.internal

internal class AdDisplayedAction(
    private val target: RewardedAdCallback,
) : () -> Unit {

    override fun invoke() {
        target.listener.onAdDisplayed(target.ad)
    }
}
