/*
 * Loads a pair into the fragment's web view as UTF-8 HTML, with the first element as the base URL
 * and the second as the content.
 */
package com.braviria.internal

internal class HtmlContentLoadedHandler(
    private val adFragment: AdFragment,
) : (Pair<String, String>) -> Unit {
    override fun invoke(match: Pair<String, String>) = with(adFragment) {
        webView.loadDataWithBaseURL(match.first, match.second, "text/html", "utf-8", null)
    }
}
