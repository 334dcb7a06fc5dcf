/*
 * Each call wraps successEvents' current value in a new read-only view; collectors receive server
 * message and response pairs but cannot emit.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// Exposes [EventQueueSender.successEvents] as a read-only shared flow.
internal class SharedFlowProvider2(private val viewModel: EventQueueSender) : () -> SharedFlow<Pair<ServerMessage, ServerResponse>> {
    override fun invoke(): SharedFlow<Pair<ServerMessage, ServerResponse>> = viewModel.successEvents.value.asSharedFlow()
}
