/*
 * WebChromeClient that logs each JavaScript console message, with its level, under the given tag,
 * then returns the superclass result.
 */
package games.my.mrgs.gdpr.internal.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import androidx.annotation.RestrictTo

@RestrictTo
internal class WebViewLogger(private val tag: String) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val message = "${consoleMessage.messageLevel()} - ${consoleMessage.message()}"
        Log.d(tag, "MRGSWebViewLogger#onConsoleMessage: $message")
        return super.onConsoleMessage(consoleMessage)
    }
}
