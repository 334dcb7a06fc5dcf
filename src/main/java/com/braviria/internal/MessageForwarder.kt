package com.braviria.internal

/**
 * Wraps each NativeError in a TimeChangeMessage and dispatches it through the bridge.
 */
internal class MessageForwarder internal constructor(private val handler: VideoJsBridge) : (NativeError) -> Unit {
    override fun invoke(message: NativeError) {
        handler.dispatchEvent(TimeChangeMessage(message))
    }
}
