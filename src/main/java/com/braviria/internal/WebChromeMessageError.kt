/*
 * Fixed log text for onCreateWebView failing because its Message was null.
 */
package com.braviria.internal

internal object WebChromeMessageError : () -> String {
    override fun invoke(): String = "WebChromeClient#onCreateWebView: failed, cause: Message is null"
}
