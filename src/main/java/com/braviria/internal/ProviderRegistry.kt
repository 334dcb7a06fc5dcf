package com.braviria.internal

internal class ProviderRegistry(
    providers: LinkedHashMap<AdvertisingIdType, MessageStore<*>>,
) {
    private val providers: Map<AdvertisingIdType, MessageStore<*>> = providers

    /**
     * Returns null when no provider is registered for the type.
     */
    fun getValue(type: AdvertisingIdType): String? {
        return providers[type]?.readLabel()
    }

    /**
     * An unregistered type counts as not enabled rather than failing.
     */
    fun isEnabled(type: AdvertisingIdType): Boolean {
        return providers[type]?.isReady() ?: false
    }

    suspend fun getValueSuspending(type: AdvertisingIdType): Any? {
        return providers[type]?.fetchData()
    }
}
