/*
 * Exposes the sender's failure events as a read-only SharedFlow, fetched again on each call.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class SharedFlowProvider(private val flowOwner: EventQueueSender) : () -> SharedFlow<*> {
    override fun invoke() = flowOwner.failureEvents.value.asSharedFlow()
}
