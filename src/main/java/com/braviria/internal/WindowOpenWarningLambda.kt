/*
 * Supplies a fixed log warning that a web view window was requested, likely through window.open().
 */
package com.braviria.internal

internal object WindowOpenWarningLambda : () -> String {
    override fun invoke(): String = "WebChromeClient#onCreateWebView: " +
            "probably window.open() was used"
}
