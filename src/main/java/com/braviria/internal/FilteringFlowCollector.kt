package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards a [PlayerEvent] downstream only when it is a [DataEvent] whose level is
 * [ErrorLevel.ERROR], dropping all others.
 */
internal class FilteringFlowCollector(
  private val downstream: FlowCollector<PlayerEvent>,
) : FlowCollector<PlayerEvent> {
  override suspend fun emit(value: PlayerEvent) {
    // Anything else, including non-error DataEvents, is dropped and never reaches the downstream
    // collector.
    if (value is DataEvent && value.level == ErrorLevel.ERROR) downstream.emit(value)
  }
}
