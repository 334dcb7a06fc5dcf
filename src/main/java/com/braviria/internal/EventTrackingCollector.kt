/*
 * Consumes pairs of a server message and its outcome; only pairs whose second element is an
 * AdsRuntimeException reach the tracker.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each message that finally failed to the tracker, which turns it into an error event.
 */
internal class EventTrackingCollector(private val tracker: EventTracker) : FlowCollector<Pair<ServerMessage, *>> {
    override suspend fun emit(value: Pair<ServerMessage, *>) {
        // The safe cast gives null for any other second element, and the elvis return drops that
        // pair without calling the tracker.
        val error = value.second as? AdsRuntimeException ?: return
        tracker.onHttpErrorDetected(value.first, error)
    }
}
