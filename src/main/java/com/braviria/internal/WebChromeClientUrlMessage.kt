/*
 * Puts the url that WebChromeClient#onCreateWindow received into a log message.
 */
package com.braviria.internal

internal class WebChromeClientUrlMessage(
    private val url: String,
) : Function0<String> {

    override fun invoke(): String {
        return "WebChromeClient#onCreateWindow got url: $url"
    }
}
