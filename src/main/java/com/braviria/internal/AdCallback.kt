/*
 * An internal show callback whose methods all have empty defaults, so implementers override only
 * the events they use. It matches the public show listeners but takes no ad argument.
 */
package com.braviria.internal

import com.braviria.ads.AptError

/**
 * What a shown ad reports to its listener; the activity's result codes arrive here through
 * [com.braviria.internal.ads.AdResultReceiver].
 */
public interface AdCallback {
    public fun onAdDisplayed() {}

    public fun onAdClicked() {}

    public fun onAdFinished() {}

    public fun onAdFailedPlay(error: AptError) {}
}
