/*
 * Wraps a JSON reply and reads its timestamp, error code and message once, when the object is
 * built.
 */
package com.braviria.internal

import org.json.JSONObject

internal open class ApiResponse(val originalJson: JSONObject) {
    val timestamp = originalJson.optLong("tsResponse")
    /**
     * Int.MIN_VALUE marks a reply that has no error code.
     */
    val errorCode = originalJson.optInt("errorCode", Int.MIN_VALUE)
    val errorMessage: String = originalJson.optString("errorMsg")

    final override fun toString() = "Response $originalJson"
}
