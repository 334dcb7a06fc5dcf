/*
 * Reads the stored tsLastClient value from preferences, or 0 when unset.
 */
package com.braviria.internal

internal class LastClientTimestampLoader(
    private val preferencesHolder: NetworkStats,
) {
    suspend fun load(): Long = preferencesHolder.prefsProvider.value
        .getLong("tsLastClient", 0)
}
