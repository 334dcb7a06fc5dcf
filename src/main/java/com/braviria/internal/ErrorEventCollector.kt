package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards player events to the bridge; each value must be an DataEvent or the cast throws.
 */
internal class ErrorEventCollector(
    private val target: VideoJsBridge
) : FlowCollector<PlayerEvent> {

    override suspend fun emit(value: PlayerEvent) {
        target.dispatchEvent(
            ErrorEventMessage(value as DataEvent)
        )
    }
}
