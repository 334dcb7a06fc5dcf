/*
 * Suspends while collecting the fragment view model's event flow, handing only JS-sourced player
 * events to a PlayerEventCollector for that fragment.
 */
package com.braviria.internal

import com.braviria.InternalAPI

@InternalAPI
internal class CollectAdStateAction(
    private val viewModel: AdFragment,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // collect suspends until the flow completes or the calling coroutine is cancelled.
        viewModel.viewModel.eventFlow.collect(JsFilteringCollector(PlayerEventCollector(viewModel)))
    }
}
