/*
 * Stores two stamps in shared preferences, which are opened only on the first save.
 * saveServerOffsetStamp writes tsLastServer and saveLastServerResponseStamp writes tsLastClient.
 * Both use apply, so the write to disk happens asynchronously, and each later save overwrites the
 * earlier value.
 */
package com.braviria.internal

import android.content.SharedPreferences

/**
 * Times of the last server answer: the server's own stamp and the client's clock, in seconds.
 */
internal class NetworkStats(valueProvider: Lazy<SharedPreferences>) {
    val prefsProvider: Lazy<SharedPreferences> = valueProvider

    fun saveServerOffsetStamp(timestamp: Long) {
        prefsProvider.value.edit().putLong("tsLastServer", timestamp).apply()
    }

    fun saveLastServerResponseStamp(timestamp: Long) {
        prefsProvider.value.edit().putLong("tsLastClient", timestamp).apply()
    }
}
