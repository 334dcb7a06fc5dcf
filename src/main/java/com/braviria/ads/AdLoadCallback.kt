/*
 * A load reports either success, carrying the ad, or failure, carrying an AptError.
 */
package com.braviria.ads

/**
 * The result of an ad load, on the main thread.
 */
public interface AdLoadCallback {
    public fun onAdLoaded(ad: Advertising)

    public fun onAdFailedLoad(error: AptError)
}
