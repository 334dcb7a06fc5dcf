/*
 * Exposes itself to a WebView's JavaScript and pushes BridgeEvents into the page through the
 * wrapper object's onEvent. Events dispatched before awaitJsReady returns are queued, then flushed
 * in order from the view model's scope. getViewModel fails if called before attach sets the
 * lateinit field.
 */
package com.braviria.internal

import android.webkit.WebView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal abstract class WebViewBridge(
    className: String,
    private val wrapperName: String,
) : NamedJsInterface(className) {

    private lateinit var webView: WebView
    internal lateinit var viewModel: VideoViewModel
    private var ready: Boolean = false
    private val pendingEvents: MutableList<BridgeEvent> = mutableListOf()

    open fun attach(webView: WebView, webViewClient: AssetWebViewClient, viewModel: VideoViewModel) {
        this.webView = webView

        webView.addJavascriptInterface(this, className)

        // The WebView must already be attached to a lifecycle owner
        webView.findViewTreeLifecycleOwner()!!

        this.viewModel = viewModel
        viewModel.viewModelScope.launch {
            webViewClient.awaitJsReady(this@WebViewBridge)
            ready = true
            synchronized(pendingEvents) {
                // Each queued event is dispatched again; ready is already true, so it goes to the
                // page instead of back into the list.
                pendingEvents.forEach { event ->
                    dispatchEvent(event)
                }
                pendingEvents.clear()
            }
        }
    }

    fun getViewModel(): VideoViewModel = viewModel

    fun dispatchEvent(event: BridgeEvent) {
        if (ready) {
            val name = event.name
            val data = event.payload
                .also { it.put("event", name) }
                .also { it.put("object", wrapperName) }
                .toString()
            webView.loadUrl("javascript:$wrapperName.onEvent('$name', $data)")
        } else {
            synchronized(pendingEvents) {
                pendingEvents.add(event)
            }
        }
    }
}
