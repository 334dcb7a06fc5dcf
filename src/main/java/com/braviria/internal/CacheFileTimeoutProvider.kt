/*
 * Reads the cache-file request timeout from the remote config JSON, or returns null when the key
 * is absent; optLong gives 0 for non-numeric values.
 */
package com.braviria.internal

internal class CacheFileTimeoutProvider(
    private val config: RemoteConfig,
): () -> Long? {
    override fun invoke(): Long? {
        return if (config.json.has(CACHE_FILE_REQUEST_TIMEOUT)) {
            config.json.optLong(CACHE_FILE_REQUEST_TIMEOUT)
        } else null
    }

    private companion object {
        private const val CACHE_FILE_REQUEST_TIMEOUT = "adCacheFileRequestTimeout"
    }
}
