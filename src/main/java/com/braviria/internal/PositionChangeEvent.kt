/*
 * Builds a positionChange bridge event whose payload puts the source event's eventNumber under
 * "top" and its eventState under "left".
 */
package com.braviria.internal

internal class PositionChangeEvent(event: JsEventWithValues) :
    BridgeEvent(name = "positionChange") {

    init {
        payload.put("top", event.eventNumber)
        payload.put("left", event.eventState)
    }
}
