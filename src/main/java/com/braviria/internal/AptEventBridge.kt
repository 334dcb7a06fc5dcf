/*
 * Lets page script in a WebView report analytics events by name, and runs each one through the
 * view model's coroutine scope as an EventTriggerJob. When attached, the bridge also starts an
 * AptEventForwardingJob with NativeMessageMatcher and itself, tied to the view model's scope.
 */
package com.braviria.internal

import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.lifecycle.viewModelScope

import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

internal class AptEventBridge : WebViewBridge(
    className = "APTEventAndroid",
    wrapperName = "AptEvent"
) {

    override fun attach(
        webView: WebView,
        webViewClient: AssetWebViewClient,
        viewModel: VideoViewModel
    ) {
        super.attach(webView, webViewClient, viewModel)

        viewModel.viewModelScope.launch(block = AptEventForwardingJob(viewModel, NativeMessageMatcher, this))
    }

    /**
     * Called from page script, on the WebView's JavaScript bridge thread rather than the main
     * thread.
     */
    @JavascriptInterface
    fun triggerEvent(
        name: String,
        eventParameters: String?,
        timestampMillis: Long,
        eventId: String?
    ) {
        // A missing id becomes a random UUID, and a timestamp of 0 or below becomes the current
        // time. Non-null parameters must be valid JSON, or the JSONObject constructor throws.
        val event = AnalyticsEvent(
            name = name,
            id = eventId ?: UUID.randomUUID().toString(),
            time = if (timestampMillis > 0) timestampMillis else System.currentTimeMillis(),
            params = eventParameters?.let { JSONObject(it).toMap() }
        )

        // Reads viewModel once, so the launch and the job use the same instance.
        val currentViewModel = viewModel
        currentViewModel.viewModelScope.launch(block = EventTriggerJob(currentViewModel, event))
    }
}
