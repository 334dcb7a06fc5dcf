/*
 * Flow collector that forwards only native-sourced events whose exact runtime class is listed in
 * the filter; all other events are dropped without error.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class NativeEventFilter2(
    private val downstream: FlowCollector<PlayerEvent>,
    private val filter: EventListener2
) : FlowCollector<PlayerEvent> {

    override suspend fun emit(value: PlayerEvent) {
        if (value.source == ScriptType.NATIVE && value::class in filter.eventClasses) {
            downstream.emit(value)
        }
    }
}
