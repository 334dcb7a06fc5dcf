/*
 * Builds a backgroundColorChange bridge event whose payload holds the color as a "#"-prefixed hex
 * string.
 */
package com.braviria.internal

internal class BackgroundColorChangeEvent(event: BackgroundColorEvent) :
    BridgeEvent(name = "backgroundColorChange") {

    init {
        // Integer.toHexString drops leading zeros and prints negative ints as eight digits, so
        // 0x0000FF00 becomes "#ff00" and 0xFF00FF00 becomes "#ff00ff00".
        payload.put("color", "#" + Integer.toHexString(event.color))
    }
}
