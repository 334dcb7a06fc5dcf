/*
 * Maps each AdvertisingIdType to a MessageStore and forwards label, readiness and data queries to
 * that store. When no store is registered for a type, getValue, getProvider and getValueSuspending
 * return null, and isEnabled returns false.
 */
package com.braviria.internal

internal class ProviderRegistry(
    providers: Map<AdvertisingIdType, MessageStore>,
) {
    private val providers: Map<AdvertisingIdType, MessageStore> = providers

    fun getValue(type: AdvertisingIdType): String? {
        return providers[type]?.readLabel()
    }

    fun isEnabled(type: AdvertisingIdType): Boolean {
        // Unregistered types count as not enabled, so callers never need to handle null.
        return providers[type]?.isReady() ?: false
    }

    fun getProvider(type: AdvertisingIdType): MessageStore? = providers[type]

    suspend fun getValueSuspending(type: AdvertisingIdType): AdvertisingIdInfo? {
        return providers[type]?.fetchData()
    }
}
