package com.braviria.internal

/**
 * Source of stored messages, with readiness, label and closed state.
 */
interface MessageStore {
    suspend fun fetchData(): MessageStoreResult
    fun isReady(): Boolean
    fun readLabel(): String
    fun isClosed(): Boolean
}
