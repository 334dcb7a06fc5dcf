/*
 * Builds a log message reporting the URL that onCreateWebView obtained.
 */
package com.braviria.internal

internal class WebViewUrlLogMessage(private val url: String) : () -> String {
    override fun invoke(): String {
        return "WebChromeClient#onCreateWebView: get url: $url"
    }
}
