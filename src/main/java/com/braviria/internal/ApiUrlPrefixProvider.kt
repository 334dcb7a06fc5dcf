/*
 * Reads apiUrlPrefix from the remote config JSON, giving null when the key is absent.
 */
package com.braviria.internal

internal class ApiUrlPrefixProvider(private val config: RemoteConfig) : () -> String? {
    override fun invoke(): String? =
        if (config.json.has("apiUrlPrefix")) {
            config.json.optString("apiUrlPrefix")
        } else {
            null
        }
}
