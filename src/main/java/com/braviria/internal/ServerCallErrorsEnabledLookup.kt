/*
 * Reads the eventsErrorServerCallEnabled remote config flag. It returns null when the key is
 * absent, which keeps an unset flag distinct from an explicit false.
 */
package com.braviria.internal

internal class ServerCallErrorsEnabledLookup(
    private val settings: RemoteConfig,
) : () -> Boolean? {
    override fun invoke(): Boolean? {
        return if (settings.json.has("eventsErrorServerCallEnabled")) {
            settings.json.optBoolean("eventsErrorServerCallEnabled")
        } else {
            null
        }
    }
}
