/*
 * Turns a server response body into a ConfigResponse; a JSON body that is not an object fails the
 * cast with ClassCastException.
 */
package com.braviria.internal

import org.json.JSONObject

internal object ConfigFetcher {

    suspend fun fetchConfig(
        response: ServerResponse
    ): ConfigResponse {
        val json = response.parseBodyAsJson() as JSONObject
        return ConfigResponse(json)
    }
}
