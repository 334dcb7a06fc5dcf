package com.braviria.internal

import android.net.Uri

internal class LocationChangeEvent(event: NativeUrlEvent) : Event2("locationChangeAttempt") {
    init {
        // URL is percent-encoded before it is stored as a param.
        params.put("url", Uri.encode(event.url.toString()))
    }

}
