/*
 * Reads the optional eventsTimeout setting from the remote config JSON, or null when the key is
 * absent.
 */
package com.braviria.internal

internal class EventsTimeoutReader(
    private val settings: RemoteConfig,
) : () -> Long? {
    override fun invoke(): Long? {
        return if (settings.json.has(EVENTS_TIMEOUT)) {
            // A present but non-numeric value yields 0.
            settings.json.optLong(EVENTS_TIMEOUT)
        } else null
    }

    private companion object {
        const val EVENTS_TIMEOUT = "eventsTimeout"
    }
}
