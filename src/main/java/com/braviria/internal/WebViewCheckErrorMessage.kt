/*
 * Supplies a fixed log message when the WebView availability check fails.
 */
package com.braviria.internal

internal object WebViewCheckErrorMessage : () -> String {

    override fun invoke(): String {
        return "isWebViewAvailable failed"
    }
}
