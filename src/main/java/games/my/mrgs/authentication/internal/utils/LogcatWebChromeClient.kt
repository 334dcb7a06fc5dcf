/*
 * A WebChromeClient that mirrors page console messages, with their level and text, to the debug
 * log under the given tag, then defers to the default handling.
 */
package games.my.mrgs.authentication.internal.utils

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog

@RestrictTo
internal class LogcatWebChromeClient(private val tag: String) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        MRGSLog.d("$tag onConsoleMessage: ${consoleMessage.messageLevel()} - ${consoleMessage.message()}")
        return super.onConsoleMessage(consoleMessage)
    }
}
