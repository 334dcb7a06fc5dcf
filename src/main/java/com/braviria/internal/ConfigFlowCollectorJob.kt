/*
 * Collects the owner's service-provider events into a ConfigChangedCollector, suspending until
 * that flow completes or the coroutine is cancelled.
 */
package com.braviria.internal

internal class ConfigFlowCollectorJob(
    private val owner: ConfigController,
) {

    suspend operator fun invoke() {
        owner.serviceProvider.value.events.collect(
            ConfigChangedCollector(owner)
        )
    }
}
