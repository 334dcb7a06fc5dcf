/*
 * Bridge event "timeChange" whose currentTime is code scaled by 0.001 as a Float, so 2500 becomes
 * 2.5.
 */
package com.braviria.internal

internal class TimeChangeMessage(event: NativeError) : BridgeEvent("timeChange") {
    init {
        val currentTimeSec = (event.code * 0.001).toFloat()
        payload.put("currentTime", currentTimeSec)
    }
}
