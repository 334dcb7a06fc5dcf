/*
 * Collects PlayerEvent values from a flow and forwards each one to the WebViewBridge after mapping
 * it with toBridgeEvent.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns the native player events that the video bridge handles into the events its page-side
 * object receives.
 */
internal class ViewModelEventSink(private val bridge: WebViewBridge) : FlowCollector<PlayerEvent> {
    override suspend fun emit(value: PlayerEvent) {
        // The elvis return drops events that map to null, so unmatched event types never reach the
        // bridge.
        bridge.dispatchEvent(value.toBridgeEvent() ?: return)
    }
}

/**
 * Picks a bridge event by runtime type, testing branches top to bottom, so a value matching
 * several types takes the first. NativeJsEvent passes on the event it already carries.
 */
internal fun PlayerEvent.toBridgeEvent(): BridgeEvent? {
    return when (this) {
            is ReadyEvent2 -> BridgeEvent("durationChange")
            is NativeFlagEvent -> StartEvent(this)
            is NativeStateEvent -> PlaybackStopMessage(this)
            is SourceEvent -> BridgeEvent("mute")
            is DefaultSourceWrapper -> BridgeEvent("unmute")
            is SourceWithRange -> VolumeChangeEvent(this)
            is NativeError -> TimeChangeMessage(this)
            is SizedJsSource -> SizeChangeEvent(this)
            is JsEventWithValues -> PositionChangeEvent(this)
            is BackgroundColorEvent -> BackgroundColorChangeEvent(this)
            is NativeUrlEvent -> LocationChangeEvent(this)
            is NativeJsEvent -> event
            else -> null
        }
}
