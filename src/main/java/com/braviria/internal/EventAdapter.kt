/*
 * Flow collector that passes each emitted BridgeEvent to the wrapped EventListener2's onEvent.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class EventAdapter(private val listener: EventListener2) : FlowCollector<BridgeEvent> {
    override suspend fun emit(value: BridgeEvent) {
        listener.onEvent(value)
    }

}
