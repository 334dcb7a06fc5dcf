package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class EventAdapter(private val listener: EventListener2) : FlowCollector<Event2> {
    override suspend fun emit(value: Event2) {
        // Each emitted event goes straight to the listener on the collecting coroutine.
        listener.onEvent(value)
    }

}
