package com.braviria.internal

/** Maps a server response body to a [CacheConfig] parsed from its JSON content. */
internal suspend fun ServerResponse.fetchJson(): CacheConfig = CacheConfig(parseBodyAsJson())
