/*
 * Bridge event named volumeChange whose payload takes oldVolume from the source's limit and
 * newVolume from its offset.
 */
package com.braviria.internal

internal class VolumeChangeEvent(event: SourceWithRange) : BridgeEvent("volumeChange") {
    init {
        payload.put("oldVolume", event.limit)
        payload.put("newVolume", event.offset)
    }
}
