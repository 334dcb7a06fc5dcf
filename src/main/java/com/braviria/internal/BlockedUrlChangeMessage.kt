/*
 * Builds the blocked URL change log text on invoke; a null uri prints as "null".
 */
package com.braviria.internal

import android.net.Uri

internal class BlockedUrlChangeMessage(private val uri: Uri?) : () -> String {
    override fun invoke(): String {
        return "WebViewClient: changing url is blocked: $uri"
    }
}
