package com.braviria.internal

import com.braviria.internal.ads.AdResultReceiver

/**
 * Does nothing when no callback is attached.
 */
private class AdDismissAction(private val ad: AdResultReceiver) : () -> Unit {
  override fun invoke() {
    ad.callback?.onAdDismissed()
  }
}
