/*
 * Adds the required "config" object to an API response, parsed eagerly.
 */
package com.braviria.internal

import org.json.JSONObject

internal class ConfigResponse(json: JSONObject) : ApiResponse(json) {

    val config = RemoteConfig(json.getJSONObject("config"))
}
