/*
 * A bridge event named start: wasPaused is event.enabled, and currentPosition is event.code times
 * 0.001, so 2500 becomes 2.5.
 */
package com.braviria.internal

internal class StartEvent(event: NativeFlagEvent) : BridgeEvent(
    name = "start",
) {

    init {
        payload.put("wasPaused", event.enabled)
        payload.put("currentPosition", event.code * 0.001)
    }
}
