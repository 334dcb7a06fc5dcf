/*
 * Flow collector that passes every bridge event it receives to the AptEventBridge's dispatchEvent,
 * in the order they are emitted.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class JsEventCollector(private val handler: AptEventBridge) : FlowCollector<BridgeEvent> {
    override suspend fun emit(value: BridgeEvent) {
        handler.dispatchEvent(value)
    }
}
