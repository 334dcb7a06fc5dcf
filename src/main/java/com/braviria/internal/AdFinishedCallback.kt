/*
 * Each time it is invoked, it reads the holder's listener and ad at that moment and reports the ad
 * to onAdFinished.
 */
package com.braviria.internal

internal class AdFinishedCallback(
    private val adHolder: InterstitialAdBridge,
) : Function0<Unit> {

    override fun invoke() {
        adHolder.listener.onAdFinished(adHolder.ad)
    }
}
