/*
 * Reads the eventsBackgroundUrlErrorsEnabled remote config flag, returning null when the key is
 * absent so callers can tell an unset flag from false.
 */
package com.braviria.internal

internal class BackgroundUrlErrorsEnabledLookup(
    private val settings: RemoteConfig,
) : () -> Boolean? {
    override fun invoke(): Boolean? {
        return if (settings.json.has("eventsBackgroundUrlErrorsEnabled")) {
            // optBoolean yields false when the stored value is neither a boolean nor the string
            // "true" or "false".
            settings.json.optBoolean("eventsBackgroundUrlErrorsEnabled")
        } else {
            null
        }
    }
}
