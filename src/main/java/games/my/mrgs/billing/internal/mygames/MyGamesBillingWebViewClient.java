/*
 * Watches a billing WebView and reports three outcomes to a WebViewListener: reaching a payment
 * success page, a link to the QR host to be handled outside the WebView, and a network error page.
 * onReceivedError records the latest resource error into fields. When a page becomes visible,
 * evaluateJsErrors reads the page body and, if it contains the net::ERR marker, reports that
 * recorded error. The error fields are state shared between these two callbacks.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesBillingWebViewClient extends WebViewClient {

    /**
     * Text searched for in the page body to decide that the visible page is a network error page.
     */
    private static final String NET_ERROR_PREFIX = "net::ERR";
    private static final String UNKNOWN = "unknown";
    /**
     * The production and dev success addresses are matched by prefix, so any query string or
     * fragment after them still counts as success.
     */
    private static final String PAYMENT_SUCCESS_URL = "https://billing.example/pub/400.html";
    private static final String PAYMENT_SUCCESS_DEV_URL = "https://billing-dev.example/pub/400.html";
    private static final String QR_HOST = "qr.nspk.ru";

    private final WebViewListener listener;
    /**
     * Most recent error seen by onReceivedError. Both fields stay null until an error arrives and
     * are not cleared afterwards, so a later error page reports the latest earlier error.
     */
    private Integer errorCode = null;
    private String errorDescription = null;

    MyGamesBillingWebViewClient(@NonNull WebViewListener listener) {
        this.listener = listener;
    }

    private void evaluateJsErrors(@NonNull WebView view) {
        try {
            // The callback gets the script result JSON-encoded, so the substring check runs on the
            // quoted HTML text. When no error was recorded, the defaults Integer.MIN_VALUE and
            // "unknown" are reported.
            view.evaluateJavascript("(function() { return document.body.innerHTML; })();", s -> {
                if (s.contains(NET_ERROR_PREFIX)) {
                    int code = errorCode != null ? errorCode : Integer.MIN_VALUE;
                    String detail = errorDescription != null ? errorDescription : UNKNOWN;
                    listener.onNetworkError(code, detail);
                }
            });
        } catch (Throwable e) {
            MRGSLog.error("MyGamesBillingWebViewClient#evaluateJavascript failed, cause: ", e);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Evaluation runs only for a view still attached to a window; a detached view is skipped.
        if (view != null && view.isAttachedToWindow()) {
            evaluateJsErrors(view);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + error.toString());
        // Adds a device-specific hint to the log for certificate failures; the default
        // WebViewClient handling, which cancels the load, then applies.
        if (!MRGS.isISRGSupported()) {
            MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError - ISRG root is not supported on this device.");
        }
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL. Success is checked first, so a
        // success URL that also contains the QR host is treated as success.
        if (url != null && (url.startsWith(PAYMENT_SUCCESS_URL) || url.startsWith(PAYMENT_SUCCESS_DEV_URL))) {
            listener.onPaymentPageReached();
            return true;
        } else if (url != null && url.contains(QR_HOST)) {
            listener.onExternalUrl(url);
            return true;
        }
        // Every other URL loads normally inside the WebView.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The error, its description and the request may each be missing, and each falls back to
        // Integer.MIN_VALUE or "unknown", so recordError always receives non-null strings.
        int errorCode = error != null ? error.getErrorCode() : Integer.MIN_VALUE;
        CharSequence description = error != null ? error.getDescription() : UNKNOWN;
        String errorDescription = description != null ? description.toString() : UNKNOWN;
        Uri url = request != null ? request.getUrl() : null;
        recordError(errorCode, errorDescription, url != null ? url.toString() : UNKNOWN);
        super.onReceivedError(view, request, error);
    }

    /**
     * The stored description embeds the failing URL. For example, description
     * "net::ERR_NAME_NOT_RESOLVED" with no request is stored as "errorDescription:
     * net::ERR_NAME_NOT_RESOLVED, failingUrl: unknown", and the code is stored separately.
     */
    private void recordError(int errorCode, @NonNull String errorDescription, @NonNull String failingUrl) {
        String message = "errorCode: " + errorCode
            + ", errorDescription: " + errorDescription
            + ", failingUrl: " + failingUrl;
        MRGSLog.d("MyGamesBillingWebViewClient#onReceivedError, code: " + message);
        this.errorCode = errorCode;
        this.errorDescription = "errorDescription: " + errorDescription
            + ", failingUrl: " + failingUrl;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Implemented by the WebView's owner; each method is called from a WebView callback above.
     */
    interface WebViewListener {

        void onPaymentPageReached();

        void onNetworkError(int errorCode, @NonNull CharSequence description);

        void onExternalUrl(@NonNull String url);
    }

}
