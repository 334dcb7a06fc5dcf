/*
 * Decorates a flow collector so that only player events whose source is ScriptType.JS reach the
 * downstream collector. Every other event is dropped without notice.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class JsFilteringCollector(
    private val downstream: FlowCollector<PlayerEvent>,
) : FlowCollector<PlayerEvent> {
    override suspend fun emit(value: PlayerEvent) {
        if (value.source == ScriptType.JS) {
            downstream.emit(value)
        }
    }
}
