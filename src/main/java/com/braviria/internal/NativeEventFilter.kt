/*
 * Flow collector that forwards an event downstream only when its source is NATIVE and its exact
 * runtime class is in eventStore.eventTypes, so a subclass of a listed type is dropped.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class NativeEventFilter(
    private val downstream: FlowCollector<PlayerEvent>,
    private val eventStore: VideoJsBridge,
) : FlowCollector<PlayerEvent> {

    override suspend fun emit(value: PlayerEvent) {
        if (value.source == ScriptType.NATIVE && eventStore.eventTypes.contains(value::class)) {
            downstream.emit(value)
        }
    }
}
