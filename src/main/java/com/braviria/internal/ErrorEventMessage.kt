/*
 * A bridge event named error whose payload holds the error code and message; when built from a
 * DataEvent, a null message becomes an empty string.
 */
package com.braviria.internal

internal class ErrorEventMessage(message: String, code: Int) : BridgeEvent("error") {

    constructor(event: DataEvent) : this(event.error.message ?: "", event.error.code)

    init {
        payload.put("errorCode", code)
        payload.put("error", message)
    }
}
