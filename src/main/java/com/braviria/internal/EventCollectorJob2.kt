/*
 * Collects the view model's event flow through NativeEventFilter2, which gets both a
 * ListenerAdapter and the raw listener; collectEvents suspends while the flow keeps emitting.
 */
package com.braviria.internal

internal class EventCollectorJob2(private val store: VideoViewModel, private val listener: EventListener2) {

    suspend fun collectEvents() {
        val listenerAdapter = ListenerAdapter(listener)

        store.eventFlow.collect(NativeEventFilter2(listenerAdapter, listener))
    }
}
