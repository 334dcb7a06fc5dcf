/*
 * Forwards each JavaScript console message from the billing WebView to the debug log as "level -
 * message", then returns whatever the default WebChromeClient handling returns.
 */
package games.my.mrgs.billing.internal.mygames;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesBillingWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String text = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message());
        MRGSLog.d("MyGamesBillingWebChromeClient#onConsoleMessage " + text);
        return super.onConsoleMessage(consoleMessage);
    }
}
