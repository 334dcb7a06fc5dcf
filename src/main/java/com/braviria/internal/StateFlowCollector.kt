/*
 * Collects the ads service's event flow, handing each event to a ConfigChangeCollector bound to
 * this view model.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

internal class StateFlowCollector(private val viewModel: BraviriaImpl) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.adsService.value.events
            .collect(ConfigChangeCollector(viewModel))
    }
}
