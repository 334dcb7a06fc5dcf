package com.braviria.internal

internal class PositionChangeEvent(event: JsEventWithValues) :
    BridgeEvent(name = "positionChange") {

    init {
        // Maps primaryValue to "top" and secondaryValue to "left".
        params.put("top", event.primaryValue)
        params.put("left", event.secondaryValue)
    }
}
