/*
 * A bridge event named sizeChange whose payload carries the source's width and height.
 */
package com.braviria.internal

internal class SizeChangeEvent(event: SizedJsSource) : BridgeEvent(name = "sizeChange") {

    init {
        payload.put("width", event.width)
        payload.put("height", event.height)
    }
}
