/*
 * Parses an API response whose "cache" array becomes a read-only list of CacheEntry objects, one
 * per element, in array order.
 */
package com.braviria.internal

import org.json.JSONObject

internal class CacheConfig(json: JSONObject): ApiResponse(json) {
    val entries: List<CacheEntry>

    init {
        entries = mutableListOf<CacheEntry>().apply {
            // getJSONArray throws JSONException when "cache" is missing or is not an array, so
            // construction fails.
            val cacheArray = json.getJSONArray("cache")
            for (index in 0 until cacheArray.length()) {
                val entry = cacheArray.getJSONObject(index)

                add(CacheEntry(entry))
            }
        }.toList()
    }
}
