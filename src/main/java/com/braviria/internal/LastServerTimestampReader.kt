/*
 * Reads the saved last-server timestamp from preferences and returns 0 when none has been stored.
 */
package com.braviria.internal

internal class LastServerTimestampReader(private val preferences: NetworkStats) {
    suspend fun read(): Long {
        return preferences.prefsProvider.value.getLong("tsLastServer", 0L)
    }
}
