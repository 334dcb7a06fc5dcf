/*
 * Reads eventsRetryTimeout from the remote config JSON on each call: null when the key is absent,
 * otherwise optLong, which gives 0 for a value that is not a number.
 */
package com.braviria.internal

internal class EventsRetryTimeoutProvider(private val config: RemoteConfig) : () -> Long? {
    override fun invoke(): Long? {
        return if (config.json.has("eventsRetryTimeout")) {
            config.json.optLong("eventsRetryTimeout")
        } else {
            null
        }
    }
}
