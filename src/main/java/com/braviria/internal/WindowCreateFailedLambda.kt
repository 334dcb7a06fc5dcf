/*
 * Supplies a fixed log message: window creation failed because the Context was null.
 */
package com.braviria.internal

internal object WindowCreateFailedLambda : () -> String {
    override fun invoke(): String = "WebChromeClient#onCreateWebView: " +
            "failed, cause: Context is null"
}
