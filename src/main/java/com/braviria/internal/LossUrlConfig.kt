package com.braviria.internal

import java.net.URL
import org.json.JSONObject

/**
 * A loss URL entry read from [json].
 *
 * @param json the source object; equality and hashing use it alone.
 * @param uri the endpoint to be requested.
 * @param acceptOnly2xx whether only `2xx` responses are accepted; default is `true`.
 * @param maxRetries the maximum number of retries; default is `0`.
 */
internal class LossUrlConfig(val json: JSONObject) {
  /**
   * A missing "uri" key or an unparsable value throws, so construction fails.
   */
  val uri: URL = URL(json.getString("uri"))
  val acceptOnly2xx: Boolean = json.optBoolean("acceptOnly2xx", true)
  val maxRetries: Int = json.optInt("maxRetries", 0)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is LossUrlConfig) return false

    // Two instances with equal source objects are equal even if built separately.
    if (json != other.json) return false

    return true
  }

  override fun hashCode(): Int {
    // Kept consistent with equals, which compares only json.
    return json.hashCode()
  }

  override fun toString(): String = "LossUrl $json"
}
