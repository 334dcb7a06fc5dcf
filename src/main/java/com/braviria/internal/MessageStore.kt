/*
 * Declares a suspending fetch of advertising ID info and status checks.
 */
package com.braviria.internal

internal interface MessageStore {
    suspend fun fetchData(): AdvertisingIdInfo?
    fun isReady(): Boolean
    fun readLabel(): String?
    fun isClosed(): Boolean
}
