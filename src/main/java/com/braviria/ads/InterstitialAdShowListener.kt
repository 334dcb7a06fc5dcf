/*
 * Show events of an interstitial, each with the ad. Every method has an empty default, so a
 * listener overrides only what it needs, and a failed play also carries an AptError.
 */
package com.braviria.ads

/**
 * What a shown interstitial reports, on the main thread.
 */
public abstract class InterstitialAdShowListener {
    public open fun onAdDisplayed(advertising: InterstitialAd) {}

    public open fun onAdClicked(advertising: InterstitialAd) {}

    public open fun onAdFinished(advertising: InterstitialAd) {}

    public open fun onAdFailedPlay(advertising: InterstitialAd, error: AptError) {}
}
