/*
 * Routes all WebView navigation to a WebClientHandler. Both url-loading overrides end in the
 * handler's onHandleUrl, and page-finished events are passed on after the default handling.
 */
package games.my.mrgs.coppa.internal.ui;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Hands every navigation of the COPPA pages to the handler, which turns the page actions into
 * steps of the flow; the WebView itself never navigates away.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class WebClient extends WebViewClient {

    public interface WebClientHandler {
        /**
         * @return true when the url was handled and the WebView must not load it
         */
        boolean onHandleUrl(@Nullable String url);

        void onPageFinished();
    }

    @Nullable
    private final WebClientHandler handler;

    public WebClient(@Nullable WebClientHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based override turns the request's url into a string, so both overrides
        // share one decision.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With no handler the answer is true, so nothing is loaded; otherwise the handler's return
        // value decides.
        return handler == null || handler.onHandleUrl(url);
    }

    @Override
    public void onPageFinished(@NonNull WebView view, String url) {
        // The default handling runs first, then the handler is told the page has finished.
        super.onPageFinished(view, url);
        if (handler != null) {
            handler.onPageFinished();
        }
    }
}
