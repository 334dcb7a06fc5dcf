/*
 * Forwards a message pair only when its ServerMessage does not accept any status code, so the
 * other pairs never reach the downstream collector.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class FilteringFlowCollector2(
    private val downstream: FlowCollector<Pair<ServerMessage, *>>
) : FlowCollector<Pair<ServerMessage, *>> {

    override suspend fun emit(value: Pair<ServerMessage, *>) {
        if (!value.first.acceptsAnyStatusCode) {
            downstream.emit(value)
        }
    }
}
