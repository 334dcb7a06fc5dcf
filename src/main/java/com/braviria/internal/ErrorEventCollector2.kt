/*
 * A flow collector that casts each value to DataEvent and emits it downstream wrapped in
 * ErrorEventMessage; any other value fails the cast.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal class ErrorEventCollector2 constructor(
    private val downstream: FlowCollector<Any>
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?): Unit = downstream.emit(ErrorEventMessage(value as DataEvent))
}
