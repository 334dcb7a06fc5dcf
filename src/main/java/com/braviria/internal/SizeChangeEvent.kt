package com.braviria.internal

/**
 * Bridge event carrying the source's width and height.
 */
internal class SizeChangeEvent(event: SizedJsSource) : BridgeEvent(type = "sizeChange") {

    init {
        json.put("width", event.widthValue)
        json.put("height", event.heightValue)
    }
}
