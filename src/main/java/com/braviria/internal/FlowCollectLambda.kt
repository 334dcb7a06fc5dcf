/*
 * Coroutine body that collects the view model's event flow. It passes only error-level data
 * events, through ErrorEventCollector, to the bridge.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

internal class FlowCollectLambda(
    private val repository: VideoViewModel,
    private val sink: VideoJsBridge
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.eventFlow.collect(FilteringCollector(ErrorEventCollector(sink)))
    }
}
