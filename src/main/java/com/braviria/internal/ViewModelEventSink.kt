package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns the native player events that the video bridge handles into the events its page-side
 * object receives.
 */
internal class ViewModelEventSink(private val bridge: WebViewBridge) : FlowCollector<PlayerEvent> {
    override suspend fun emit(value: PlayerEvent) {
        bridge.dispatchEvent(value.toBridgeEvent() ?: return)
    }
}

internal fun PlayerEvent.toBridgeEvent(): BridgeEvent? {
    val value = this
    return when (value) {
            is ReadyEvent2 -> BridgeEvent("durationChange")
            is NativeFlagEvent -> StartEvent(value)
            is NativeStateEvent -> PlaybackStopMessage(value)
            is SourceEvent -> BridgeEvent("mute")
            is DefaultSourceWrapper -> BridgeEvent("unmute")
            is SourceWithRange -> VolumeChangeEvent(value)
            is NativeError -> TimeChangeMessage(value)
            is SizedJsSource -> SizeChangeEvent(value)
            is JsEventWithValues -> PositionChangeEvent(value)
            is BackgroundColorEvent -> BackgroundColorChangeEvent(value)
            is NativeUrlEvent -> LocationChangeEvent(value)
            is NativeJsEvent -> value.event
            else -> null
        }
}
