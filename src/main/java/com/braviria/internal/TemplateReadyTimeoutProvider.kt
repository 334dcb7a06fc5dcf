/*
 * Reads eventsTemplateReadyTimeout from the remote config JSON: null when the key is absent,
 * otherwise optLong, which gives 0 for a value that is not a number.
 */
package com.braviria.internal

internal class TemplateReadyTimeoutProvider(private val config: RemoteConfig) : () -> Long? {
    override fun invoke(): Long? {
        return if (config.json.has("eventsTemplateReadyTimeout")) {
            config.json.optLong("eventsTemplateReadyTimeout")
        } else {
            null
        }
    }
}
