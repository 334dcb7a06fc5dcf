/*
 * Holds an event name and an empty JSON payload that callers fill before sending.
 */
package com.braviria.internal

import org.json.JSONObject

/**
 * An event sent to the page-side object of a bridge: a name and its payload.
 */
internal open class BridgeEvent(val name: String) {
    val payload: JSONObject = JSONObject()
}
