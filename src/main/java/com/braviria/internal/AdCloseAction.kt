/*
 * Notifies the receiver's current callback, if one is set, through onAdDisplayed.
 */
package com.braviria.internal

import com.braviria.internal.ads.AdResultReceiver

internal class AdCloseAction(
    private val adHolder: AdResultReceiver,
) : () -> Unit {
    override fun invoke() {
        adHolder.callback?.onAdDisplayed()
    }
}
