/*
 * Bridge event "locationChangeAttempt" whose payload holds the attempted URL, URI-encoded.
 */
package com.braviria.internal

import android.net.Uri

internal class LocationChangeEvent(event: NativeUrlEvent) : BridgeEvent("locationChangeAttempt") {
    init {
        payload.put("url", Uri.encode(event.url.toString()))
    }

}
