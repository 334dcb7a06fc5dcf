/*
 * Reads the debugEnabled remote config flag. It returns null when the key is missing and false
 * when the value is not a boolean.
 */
package com.braviria.internal

internal class DebugEnabledLookup(
    private val settings: RemoteConfig,
) : () -> Boolean? {
    override fun invoke(): Boolean? {
        return if (settings.json.has("debugEnabled")) {
            settings.json.optBoolean("debugEnabled", false)
        } else {
            null
        }
    }
}
