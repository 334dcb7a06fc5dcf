package com.braviria.internal

/** Passes a single [AnalyticsEvent] to the event tracker. */
internal class ActionDispatchJob(
  private val owner: AdsProvider,
  private val item: AnalyticsEvent,
) {
  fun run() {
    // Runs synchronously on the caller's thread.
    owner.eventTracker.trackEvent(item)
  }
}
