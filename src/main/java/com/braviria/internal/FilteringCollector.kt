package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a downstream collector and forwards only error-level data events, dropping everything
 * else.
 */
internal class FilteringCollector(private val collector: FlowCollector<PlayerEvent>) : FlowCollector<PlayerEvent> {
    // Passes on only DataEvents whose level is EventLevel.ERROR.
    override suspend fun emit(value: PlayerEvent) {
        if (value !is DataEvent || value.level != ErrorLevel.ERROR) return
        collector.emit(value)
    }
}
