/*
 * Bridge event "stop" that carries the pause flag and the position, with code scaled by 0.001, so
 * 1500 becomes 1.5.
 */
package com.braviria.internal

internal class PlaybackStopMessage(event: NativeStateEvent) : BridgeEvent("stop") {
    init {
        payload.put("isPaused", event.enabled)
        payload.put("currentPosition", event.code * 0.001)
    }
}
