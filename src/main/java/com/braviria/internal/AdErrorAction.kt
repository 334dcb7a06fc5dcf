/*
 * Callable that forwards a stored AptError to the ad's callback as a failed play.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.internal.ads.AdResultReceiver

internal class AdErrorAction(
    private val ad: AdResultReceiver,
    private val error: AptError,
) : () -> Unit {

    override fun invoke() {
        // A null callback makes the call do nothing, so the error is dropped.
        ad.callback?.onAdFailedPlay(error)
    }
}
