/*
 * Exposes a video player to JavaScript in a WebView. Getters read position, size, volume and color
 * from the attached view model. Setters and commands turn each call into an event dispatched on
 * that model. After attaching, two coroutines collect from the model, and native error events are
 * handed to MessageForwarder.
 */
package com.braviria.internal

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.viewModelScope

import kotlin.reflect.KClass

import kotlinx.coroutines.launch

@Suppress("TooManyFunctions", "Unused")
@SuppressLint("JavascriptInterface")
internal class VideoJsBridge : WebViewBridge("APTVideoAndroid", "APTVideo") {

    /**
     * Event classes the bridge works with, built once per bridge instance.
     */
    val eventTypes: List<KClass<*>> = listOf(
        ReadyEvent2::class,
        NativeFlagEvent::class,
        NativeStateEvent::class,
        SourceEvent::class,
        DefaultSourceWrapper::class,
        SourceWithRange::class,
        NativeError::class,
        SizedJsSource::class,
        JsEventWithValues::class,
        BackgroundColorEvent::class,
        NativeJsEvent::class
    )

    override fun attach(
        webView: WebView,
        webViewClient: AssetWebViewClient,
        viewModel: VideoViewModel
    ) {
        super.attach(webView, webViewClient, viewModel)
        // Both collectors run in viewModelScope, so they are cancelled when the view model is
        // cleared.
        viewModel.viewModelScope.launch(block = FlowCollectionJob(viewModel, this))
        viewModel.viewModelScope.launch(block = FlowCollectLambda(viewModel, this))
        // The WebView must already sit in a view tree with a lifecycle owner, or the !! throws.
        // The observer stops with that owner's lifecycle, and only NativeError events are
        // forwarded.
        viewModel.eventLive.observe(webView.findViewTreeLifecycleOwner()!!) { event ->
            if (event is NativeError) MessageForwarder(this)(event)
        }
    }

    @JavascriptInterface
    fun getBackgroundColor(): String {
        // toHexString keeps the alpha byte, so opaque red 0xFFFF0000 gives #ffff0000, which is in
        // #AARRGGBB form.
        return "#" + Integer.toHexString(getViewModel().backgroundColor)
    }

    /**
     * The current playing position of the video in seconds.
     */
    @JavascriptInterface
    fun getCurrentTime(): Float {
        val bufferPercent = getViewModel().bufferPercent
        return if (bufferPercent > 0) {
            (bufferPercent * 0.001).toFloat()
        } else {
            0f
        }
    }

    /**
     * Duration in seconds.
     */
    @JavascriptInterface
    fun getDuration(): Float {
        // The duration is scaled by 0.001, so 2500 becomes 2.5; zero or negative values give 0.
        val duration = getViewModel().duration
        return if (duration > 0) {
            (duration * 0.001).toFloat()
        } else {
            0f
        }
    }

    @JavascriptInterface
    fun getHeight(): Int {
        return getViewModel().videoHeight
    }

    @JavascriptInterface
    fun getLeft(): Int {
        return getViewModel().videoLeft
    }

    @JavascriptInterface
    fun getTop(): Int {
        return getViewModel().videoTop
    }

    @JavascriptInterface
    fun getVolume(): Int {
        return getViewModel().volume
    }

    @JavascriptInterface
    fun getWidth(): Int {
        return getViewModel().videoWidth
    }

    /**
     * Commands carry no data, and each call creates a fresh event object.
     */
    @JavascriptInterface
    fun hide() {
        getViewModel().dispatchEvent(HideEvent())
    }

    @JavascriptInterface
    fun loadFile(filename: String) {
        getViewModel().loadFile(filename)
    }

    @JavascriptInterface
    fun loadUri(uri: String) {
        getViewModel().loadUrl(uri)
    }

    @JavascriptInterface
    fun mute() {
        getViewModel().dispatchEvent(SourceEvent(ScriptType.JS))
    }

    @JavascriptInterface
    fun pause() {
        getViewModel().dispatchEvent(PauseEvent())
    }

    @JavascriptInterface
    fun play() {
        getViewModel().dispatchEvent(JsSource())
    }

    @JavascriptInterface
    fun resume() {
        getViewModel().dispatchEvent(JsSourceMessage())
    }

    @JavascriptInterface
    fun setBackgroundColor(colorHex: String) {
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException on text it cannot parse, in which case nothing is dispatched.
        getViewModel().dispatchEvent(
            BackgroundColorEvent(
                source = ScriptType.JS,
                color = Color.parseColor(colorHex)
            )
        )
    }

    @JavascriptInterface
    fun setHeight(height: Int) {
        // Only height is passed, so width is left to SizedJsSource's default; setWidth does the
        // reverse.
        getViewModel().dispatchEvent(
            SizedJsSource(
                ScriptType.JS,
                height = height
            )
        )
    }

    @JavascriptInterface
    fun setLeft(left: Int) {
        // Left goes in eventState while setTop uses eventNumber, so the two coordinates travel in
        // different fields of the same event type.
        getViewModel().dispatchEvent(
            JsEventWithValues(
                ScriptType.JS,
                eventState = left
            )
        )
    }

    @JavascriptInterface
    fun setLoop(loop: Boolean) {
        getViewModel().dispatchEvent(JsEvent(enabled = loop))
    }

    @JavascriptInterface
    fun setTop(top: Int) {
        getViewModel().dispatchEvent(JsEventWithValues(ScriptType.JS, eventNumber = top))
    }

    /**
     * Sets the value for the volume of the player.
     */
    @JavascriptInterface
    fun setVolume(volume: Int) {
        // The event carries the requested volume as offset and the model's current volume as
        // limit, read at call time.
        getViewModel().dispatchEvent(
            SourceWithRange(
                ScriptType.JS,
                offset = volume,
                limit = getViewModel().volume
            )
        )
    }

    @JavascriptInterface
    fun setWidth(width: Int) {
        getViewModel().dispatchEvent(
            SizedJsSource(
                ScriptType.JS,
                width = width
            )
        )
    }

    @JavascriptInterface
    fun show() {
        getViewModel().dispatchEvent(JsSourceConfig())
    }

    @JavascriptInterface
    fun unmute() {
        getViewModel().dispatchEvent(DefaultSourceWrapper(ScriptType.JS))
    }
}
