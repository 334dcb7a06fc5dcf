/*
 * Logs each JavaScript console message from the WebView with its level under the dialog's log tag,
 * then falls back to the default WebChromeClient handling.
 */
package games.my.mrgs.coppa.internal.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class ChromeClient extends WebChromeClient {


    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("MRGSCoppaDialog", "onConsoleMessage " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
        return super.onConsoleMessage(consoleMessage);

    }
}
