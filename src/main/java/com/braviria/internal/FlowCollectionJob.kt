/*
 * Collects the view model's event flow and passes on only native events whose class the bridge
 * lists in eventTypes, which go to a ViewModelEventSink.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

internal class FlowCollectionJob(
    private val viewModel: VideoViewModel,
    private val eventStore: VideoJsBridge,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.eventFlow.collect(
            NativeEventFilter(
                ViewModelEventSink(eventStore),
                eventStore
            )
        )
    }
}
