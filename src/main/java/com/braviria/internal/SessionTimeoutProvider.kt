/*
 * Reads sessionTimeout from the config JSON: null if the key is missing, and 0 if the value cannot
 * be read as a number.
 */
package com.braviria.internal

internal class SessionTimeoutProvider(
    config: RemoteConfig
) : Function0<Long?> by {
    config.json.takeIf { it.has(
        "sessionTimeout")
    }?.optLong(
        "sessionTimeout")
}
