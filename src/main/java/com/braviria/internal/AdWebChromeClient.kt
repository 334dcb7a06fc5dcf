/*
 * Handles window.open from the ad page by giving WebView a new, never-shown WebView and catching
 * that view's first navigation. The url is emitted on events and the new view is destroyed, so
 * nothing is loaded inside the app. Returning false at any check tells WebView that no window was
 * created.
 */
package com.braviria.internal

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Catches the urls that the ad opens with window.open() and emits them, so they open outside.
 */
internal class AdWebChromeClient : WebChromeClient() {
    /**
     * tryEmit never suspends. With no subscribers an emission is dropped, and with subscribers up
     * to 10 urls wait in the buffer before any further ones are refused.
     */
    private val mutableEvents = MutableSharedFlow<String>(extraBufferCapacity = 10)

    val events: SharedFlow<String> = mutableEvents.asSharedFlow()

    /**
     * Returning true means the window is handled; WebView then expects the Message to be sent with
     * the transport filled in.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        LogCategory.ADS.warn(WindowOpenWarningLambda)
        if (resultMsg == null) {
            LogCategory.ADS.log(WebChromeMessageError)
            return false
        }
        val context = view?.context
        if (context == null) {
            LogCategory.ADS.log(WindowCreateFailedLambda)
            return false
        }
        // resultMsg.obj must be a WebViewTransport. Anything else is refused.
        val transport = resultMsg.obj as? WebView.WebViewTransport
        if (transport == null) {
            LogCategory.ADS.log(WebViewTransportErrorMessage)
            return false
        }
        return try {
            // Creating a WebView can throw, for example when no WebView provider is available,
            // which is why the block has a catch.
            val target = WebView(context)
            target.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    LogCategory.ADS.log(WebChromeClientUrlMessage(url))
                    // The url is emitted before the view is destroyed, and returning true stops
                    // the view from loading it.
                    mutableEvents.tryEmit(url)
                    view.destroy()
                    return true
                }
            }
            // The transport's webView must be set before sendToTarget, or the new window has no
            // view.
            transport.webView = target
            resultMsg.sendToTarget()
            true
        } catch (t: Throwable) {
            LogCategory.ADS.log(t, WebViewCreateFailureMessage(t))
            false
        }
    }
}
