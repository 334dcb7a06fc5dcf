/*
 * Serves appassets.androidplatform.net requests from a WebViewAssetLoader, cancels every
 * navigation the page attempts, and republishes WebView callbacks on three shared flows: page
 * finished, renderer crash and blocked URL. Callbacks feed the flows with tryEmit and nothing is
 * replayed, so collectors must subscribe before the event happens.
 */
package com.braviria.internal

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

internal class AssetWebViewClient(
    private val assetLoader: WebViewAssetLoader,
) : WebViewClient() {

    /**
     * The extra capacity of 10 keeps tryEmit from failing while collectors lag.
     */
    private val pageFinishedEvents = MutableSharedFlow<Pair<WebView, String>>(extraBufferCapacity = 10)
    val pageFinishedFlow = pageFinishedEvents.asSharedFlow()

    /**
     * Waits until the page has finished loading, so its script objects exist.
     */
    suspend fun awaitJsReady(bridge: WebViewBridge) {
        // Completes on the first page finish after collection starts; a finish that happened
        // earlier is missed because nothing is replayed.
        pageFinishedFlow.first()
    }
    private val crashEvents = MutableSharedFlow<String>(extraBufferCapacity = 10)
    val crashFlow = crashEvents.asSharedFlow()

    private val urlEvents = MutableSharedFlow<Uri>(extraBufferCapacity = 10)
    val urlFlow = urlEvents.asSharedFlow()

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        pageFinishedEvents.tryEmit(view to url)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        val message = "WebViewClient Chromium process crashed - detail.didCrash(): ${detail?.didCrash() == true}"

        LogCategory.ADS.log(null, ConstantStringSupplier(message))

        crashEvents.tryEmit(message)

        // True reports the renderer loss as handled, so the app process survives; crashFlow is how
        // listeners learn of it.
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        return if (url.authority == WEBVIEW_ASSET_LOADER_DOMAIN) {
            assetLoader.shouldInterceptRequest(url)
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url
        LogCategory.ADS.trace(BlockedUrlChangeMessage(uri))
        uri?.also {
            urlEvents.tryEmit(it)
        }
        // Always true, so the WebView never follows the link; a non-null URL only goes to urlFlow.
        return true
    }

    private companion object {
        const val WEBVIEW_ASSET_LOADER_DOMAIN = "appassets.androidplatform.net"
    }
}
