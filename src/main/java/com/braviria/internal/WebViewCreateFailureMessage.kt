/*
 * Builds the log message for an onCreateWebView failure, appending the cause's message, which
 * prints as "null" when absent.
 */
package com.braviria.internal

internal class WebViewCreateFailureMessage(private val cause: Throwable) : () -> String {
    override fun invoke(): String {
        return "WebChromeClient#onCreateWebView: failed with exception: ${cause.message}"
    }
}
