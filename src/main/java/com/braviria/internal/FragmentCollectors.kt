/*
 * Collectors and jobs that connect an ad fragment and its view model to flows. Player events go to
 * a listener or to the page bridge. Urls from the page and WebView failures become view model
 * calls or an error finish. A timer ends an ad whose template never became ready. Each holds only
 * the references it is given and keeps no state of its own, so it acts on the fragment or view
 * model as they are when a value arrives.
 */
package com.braviria.internal

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import kotlin.reflect.KClass

/** Receives bridge events for the native player event classes it names. */
internal interface EventListener2 {
    val eventClasses: List<KClass<*>>

    fun onEvent(event: BridgeEvent)
}

/** Hands native player events to a listener as bridge events. */
internal class ListenerAdapter(private val listener: EventListener2) : FlowCollector<PlayerEvent> {
    override suspend fun emit(value: PlayerEvent) {
        // An event with no bridge form is skipped, and the listener is not called.
        listener.onEvent(value.toBridgeEvent() ?: return)
    }
}

/** A url the page tried to navigate to becomes a native event. */
internal class EventForwarder(private val fragment: AdFragment) : FlowCollector<Uri> {
    override suspend fun emit(value: Uri) {
        fragment.viewModel.dispatchEvent(NativeUrlEvent(value))
    }
}

/** A url opened with window.open() leaves the ad for the browser. */
internal class FragmentStateCollector(private val fragment: AdFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The result receiver is told before the url is opened, so it has already been notified if
        // openUrl throws.
        fragment.resultReceiver.value.send(4, null)
        fragment.viewModel.openUrl(value, true)
    }
}

/** A crashed WebView ends the ad with an error. */
internal class PlayerStateCollectorAction(private val fragment: AdFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        fragment.finishWithError(AdsException(value, null))
    }
}

/** Ends the ad when its template did not report ready in time. */
internal class DelayedResumeTask(private val fragment: AdFragment, private val timeoutMs: Long) : Runnable {
    override fun run() {
        // A no-op when the fragment is no longer attached or orientationHandled is already set, so
        // a template that became ready or a closed fragment stops the error.
        if (fragment.isAdded && !fragment.orientationHandled.get()) {
            fragment.finishWithError(AdsException("Template isn't ready after $timeoutMs ms", null))
        }
    }
}

/** Sends native errors to the page's event object. */
internal class AptEventForwardingJob(
    private val viewModel: VideoViewModel,
    private val matcher: (PlayerEvent) -> Boolean,
    private val bridge: WebViewBridge,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Every event the matcher accepts is cast to DataEvent, so the matcher must pass only
        // DataEvent instances. Collection runs until the flow completes or the calling coroutine
        // is cancelled.
        viewModel.eventFlow.filter(matcher).collect { bridge.dispatchEvent(ErrorEventMessage(it as DataEvent)) }
    }
}

/** Tracks an event that the ad's template triggered. */
internal class EventTriggerJob(
    private val viewModel: VideoViewModel,
    private val event: AnalyticsEvent,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the view model's trigger coroutine returns.
        viewModel.TriggerEventCoroutine(event)
    }
}

/**
 * A background url: its timeout, and whether it may wait in the queue (delayed) or is tried once.
 */
internal class RequestBuilder(
    private val enabled: Boolean,
    private val timeout: Int,
    private val tracker: EventTracker,
) : (ConfigBuilder) -> Unit {
    override fun invoke(builder: ConfigBuilder) {
        // A timeout of zero or less leaves the builder's own timeout in place.
        if (timeout > 0) builder.timeout = timeout.toLong()
        // A disabled url gets a single attempt, so it is not retried.
        if (!enabled) builder.maxAttempts = 1
    }
}
