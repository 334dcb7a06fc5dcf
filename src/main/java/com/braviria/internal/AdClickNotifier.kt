/*
 * Forwards a click to the callback's listener, passing along the callback's own ad.
 */
package com.braviria.internal

internal class AdClickNotifier(private val click: RewardedAdCallback) : () -> Unit {
  override fun invoke() {
    click.listener.onAdClicked(click.ad)
  }
}
