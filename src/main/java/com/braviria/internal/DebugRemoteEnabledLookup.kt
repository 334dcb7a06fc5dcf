/*
 * Reads the debugRemoteEnabled remote config flag. It returns null when the key is missing and
 * false when the stored value is not a boolean.
 */
package com.braviria.internal

internal class DebugRemoteEnabledLookup(
    private val settings: RemoteConfig,
) : () -> Boolean? {
    override fun invoke(): Boolean? {
        return if (settings.json.has("debugRemoteEnabled")) {
            settings.json.optBoolean("debugRemoteEnabled")
        } else {
            null
        }
    }
}
