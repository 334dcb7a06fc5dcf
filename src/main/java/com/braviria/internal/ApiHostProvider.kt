/*
 * Supplies the remote config's apiHost value, or null when the key is absent.
 */
package com.braviria.internal

internal class ApiHostProvider(private val config: RemoteConfig) : () -> String? {
    override fun invoke() = if (config.json.has("apiHost")) {
        config.json.optString("apiHost")
    } else {
        null
    }
}
