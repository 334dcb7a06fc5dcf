/*
 * When invoked, tells the receiver's callback the ad finished, but only if finishOnce() returns
 * true and a callback is set.
 */
package com.braviria.internal

import com.braviria.internal.ads.AdResultReceiver

internal class AdDismissAction(private val ad: AdResultReceiver) : () -> Unit {
  override fun invoke() {
    if (ad.finishOnce()) ad.callback?.onAdFinished()
  }
}
