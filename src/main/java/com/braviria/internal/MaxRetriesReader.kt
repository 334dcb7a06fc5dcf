/*
 * Reads eventsMaxRetries from the config JSON and returns null when the key is absent.
 */
package com.braviria.internal

internal class MaxRetriesReader(
    private val config: RemoteConfig,
) : Function0<Int?> {

    override fun invoke(): Int? {
        return if (config.json.has("eventsMaxRetries")) {
            // When the key is present but its value isn't numeric, such as JSON null, optInt
            // returns 0.
            config.json.optInt("eventsMaxRetries")
        } else {
            null
        }
    }
}
