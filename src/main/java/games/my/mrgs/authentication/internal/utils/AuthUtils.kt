/*
 * Reports whether a WebView can be used, and caches the first answer for the rest of the process.
 */
package games.my.mrgs.authentication.internal.utils

import android.content.Context
import android.webkit.CookieManager

import androidx.annotation.RestrictTo
import androidx.webkit.WebViewCompat

import games.my.mrgs.MRGSLog

/**
 * Null until the first check; a false result is cached too, so later calls never retry.
 */
private var isWebViewAvailableCache: Boolean? = null

@RestrictTo
internal fun isWebViewAvailable(context: Context): Boolean {
    val availableCache = isWebViewAvailableCache
    if (availableCache != null) {
        return availableCache
    }
    val webViewPackage = WebViewCompat.getCurrentWebViewPackage(context)
    // A WebView provider package settles it. Otherwise, touching CookieManager probes whether
    // WebView loads, and a throw means it is unavailable.
    if (!webViewPackage?.packageName.isNullOrEmpty()) {
        isWebViewAvailableCache = true
        return true
    }
    try {
        CookieManager.getInstance()
        isWebViewAvailableCache = true
        return true
    } catch (e: Exception) {
        MRGSLog.error("MRGSMyGamesAuth#isWebViewAvailable failed: ", e)
        isWebViewAvailableCache = false
        return false
    }
}
