/*
 * Finds the fragment's WebView by id and throws if the view isn't created or lacks it.
 */
package com.braviria.internal

import android.webkit.WebView
import com.braviria.R

internal class WebViewLookup(
    private val fragment: AdFragment,
) : () -> WebView {

    override fun invoke(): WebView = requireNotNull(fragment.requireView().findViewById<WebView>(R.id.web_view))
}
