/*
 * Reads eventsIsViewEnabled from the config JSON and returns null when the key is absent.
 */
package com.braviria.internal

internal class ViewEnabledReader(
    private val config: RemoteConfig,
) : Function0<Boolean?> {

    override fun invoke(): Boolean? {
        return if (config.json.has("eventsIsViewEnabled")) {
            // optBoolean returns false for a present value that is neither a boolean nor a "true"
            // or "false" string.
            config.json.optBoolean("eventsIsViewEnabled")
        } else {
            null
        }
    }
}
