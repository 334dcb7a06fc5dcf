/*
 * Invokes the owner's callback for each emitted config reader whose notifyOnConfigChange value is
 * the Boolean true.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class ConfigChangedCollector(
    private val owner: ConfigController,
) : FlowCollector<RemoteConfigReader> {

    override suspend fun emit(value: RemoteConfigReader) {
        // A missing config, a missing field or a non-Boolean value all count as false, and a null
        // callback makes the call do nothing.
        if (value.remoteConfig?.notifyOnConfigChange?.value as? Boolean ?: false) {
            owner.callback?.invoke()
        }
    }
}
