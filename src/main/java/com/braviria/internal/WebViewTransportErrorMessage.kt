/*
 * Supplies a fixed error text as a () -> String, for lazy-message parameters.
 */
package com.braviria.internal

internal object WebViewTransportErrorMessage : () -> String {

    override fun invoke(): String = "WebChromeClient#onCreateWebView: failed, cause: WebViewTransport is null"
}
