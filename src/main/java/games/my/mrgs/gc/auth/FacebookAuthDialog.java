/*
 * Shows the Facebook OAuth login page in a full-window WebView and reports the outcome to a result
 * listener. onCreate builds the view tree, shows a spinner and starts loading the authorize URL.
 * When the web view begins loading the redirect address, the access token is read from that URL
 * and the dialog dismisses itself. Every path out of the dialog, including back press, a load
 * error or the redirect, goes through dismiss. dismiss reports success if a token was captured and
 * failure otherwise.
 */
package games.my.mrgs.gc.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

@Deprecated
public class FacebookAuthDialog extends android.app.Dialog {

    /**
     * Shared match-parent layout parameters, reused for the web view.
     */
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private String mErrorMessage;
    private String mErrorTitle;
    private String mErrorButton;

    private boolean mFullscreen;

    /**
     * Set by dismiss and checked by handleError, so errors raised while or after the dialog closes
     * do not trigger a second dismiss.
     */
    private boolean mAlreadyDismissed;
    /**
     * Filled from the redirect URL; its emptiness alone decides whether dismiss reports success or
     * failure.
     */
    private String authToken;

    public FacebookAuthDialog(@NonNull Activity activity, @NonNull IGCAuthController authController, @NonNull IGCAuthController.IAuthResult result) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        authResult = result;
        this.authController = authController;
        mErrorMessage = "Fail to load page";
        mErrorTitle = "Connection error";
        mErrorButton = "OK";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("FacebookAuthDialog onCreate");
        // Cleared on creation so that load errors from this showing are handled.
        mAlreadyDismissed = false;

        // Window features must be requested before setContentView is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (mFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundColor(Color.WHITE);

        // The web view is added before the progress bar, so the spinner is drawn on top of it.
        addWebView(root);
        addProgressBar(root);

        // The web view starts hidden behind the spinner until onPageFinished reveals it.
        setProgress(true);
        setContentView(root);
        loadData();
    }

    @Override
    public void onBackPressed() {
        // Routed through dismiss so the listener hears a failure when the user backs out without a
        // token.
        dismiss();
    }

    @Override
    public void dismiss() {
        // Set before stopLoading, so any error that stopping raises is ignored by handleError.
        mAlreadyDismissed = true;
        mWebView.stopLoading();
        // Each dismiss call reports to the listener once: success with the token, or failure when
        // none was captured.
        if (!MRGSStringUtils.isEmpty(authToken)) {
            authResult.onAuthorized(authToken);
        } else {
            authResult.onAuthFailed();
        }
        super.dismiss();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void addWebView(ViewGroup root) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        // The login page runs with JavaScript and DOM storage turned on.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebView.setLayoutParams(MATCH);
        root.addView(mWebView);
    }

    private void addProgressBar(ViewGroup root) {
        mProgress = new ProgressBar(getContext());
        FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        progressLayout.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(progressLayout);
        root.addView(mProgress);
    }

    /**
     * Volatile because the delayed check reads it later, when it runs on the main looper.
     */
    private volatile boolean mInProgress;
    private IGCAuthController.IAuthResult authResult;
    private IGCAuthController authController;

    /**
     * true shows the spinner and hides the page at once. false only schedules the swap, so the
     * page becomes visible about 50 ms after onPageFinished if the flag is still false.
     */
    private void setProgress(boolean progress) {
        mInProgress = progress;
        if (progress) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            // Show the page after a short delay, unless loading has started again meanwhile.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable progressCheck = new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            };
            mainHandler.postDelayed(progressCheck, 50);
        }
    }

    private void loadData() {
        // Uses the token response type, so after login the browser is sent to redirect_uri with
        // the access token in the URL; onPageStarted catches that address. The state value is
        // fixed at 1.
        String url = String.format(Locale.getDefault(),
                "https://www.facebook.com/v3.0/dialog/oauth?client_id=%s&redirect_uri=%s&state=%d&response_type=token",
                "YOUR_FACEBOOK_APP_ID",
                "https://gamecenter.example/login.php",
                1);
        mWebView.loadUrl(url);

    }

    private ProgressBar mProgress;

    private WebView mWebView;

    /**
     * Ignored once the dialog is dismissed. Otherwise it blanks the web view and dismisses on the
     * UI thread, which reports failure unless a token was already read.
     */
    private void handleError(final Exception e) {
        if (mAlreadyDismissed) {
            return;
        }
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("about:blank");
                dismiss();
            }
        });
    }

    private class SupportWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defers to the default behaviour, so the web view loads each URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catching the redirect as it starts, then calling dismiss, which stops loading, means
            // the redirect page itself is never shown.
            if (url.startsWith("https://gamecenter.example/login.php")) {
                getAuthTokenFromUrl(url);
                dismiss();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including intermediate login pages.
            setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error closes the dialog through handleError.
            handleError(new IOException(description + " (" + errorCode + ')'));
        }
    }

    private void getAuthTokenFromUrl(String url) {
        // If the parsed map has no access_token entry, authToken becomes null and dismiss reports
        // failure.
        Map<?, ?> urlParts = MRGS.fromHTTP(url);
        authToken = (String) urlParts.get("access_token");
    }

    private class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // Copies the page's console output into the verbose log.
            MRGSLog.vp("FacebookAuthDialog Console " + String.format("%s - %s", message.messageLevel(), message.message()));
            return super.onConsoleMessage(message);
        }
    }
}
