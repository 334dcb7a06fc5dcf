/*
 * Shows the web login in a dialog whose WebView loads the controller's URL and sends every
 * navigation back to the controller. The controller is created in onAttach from the fragment's
 * arguments, so it exists before onCreateView asks for the URL. Back presses and SSL errors report
 * through the controller before the dialog closes, and the controller closes the dialog through
 * the WebViewInterface dismiss() method.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.R;
import games.my.mrgs.authentication.internal.WebViewInterface;

public final class MyGamesLoginFragment extends DialogFragment implements WebViewInterface {

  private WebView webView;
  private View loaderView;

  private MyGamesLoginController loginController;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Needs arguments made by createLoginFragment; the controller reads every setting from them.
    loginController = createController(getArguments());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.login_fragment, container);

    webView = rootView.findViewById(R.id.webview);
    loaderView = rootView.findViewById(R.id.loader);
    setupWebView();
    webView.loadUrl(loginController.getUrl());
    return rootView;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Activity activity = getActivity();
    // The back press reports a cancellation before closing, so the callback is always told when
    // the user backs out.
    return new Dialog(activity, R.style.LoginFragmentTheme) {
      @Override
      public void onBackPressed() {
        loginController.dismiss();
        dismiss();
      }
    };
  }

  @Override
  public void dismiss() {
    // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws after state
    // is saved, which matters when the controller closes the dialog from a WebView callback.
    super.dismissAllowingStateLoss();
  }

  private MyGamesLoginController createController(Bundle arguments) {
    return new MyGamesLoginController(this, arguments);
  }

  private void setupWebView() {
    // Cookies, including third-party cookies from API 21 up, are accepted so the login pages can
    // keep their session.
    CookieManager.setAcceptFileSchemeCookies(true);
    CookieManager.getInstance().setAcceptCookie(true);

    final int version = Build.VERSION.SDK_INT;
    if (version >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    webView.setWebViewClient(new LoginWebClient());
    webView.setWebChromeClient(new LoginWebChromeClient());
    webView.setVerticalScrollBarEnabled(true);
    webView.setHorizontalScrollBarEnabled(false);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setMinimumFontSize(1);
    webView.getSettings().setMinimumLogicalFontSize(1);
    if (version >= Build.VERSION_CODES.O) {
      webView.getSettings().setSafeBrowsingEnabled(false);
    }
  }

  /**
   * Shows the loader while a page loads and sends every URL to the controller, which consumes only
   * the success redirect.
   */
  private class LoginWebClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return loginController.shouldOverrideUrlLoading(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      loaderView.setVisibility(View.VISIBLE);
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loaderView.setVisibility(View.GONE);
      super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view,
                                   SslErrorHandler handler,
                                   SslError error) {

      if (!MRGS.isISRGSupported()) {
        MRGSLog.error("MyGamesAuthWebViewClient#onReceivedSslError - ISRG root is not supported on this device.");
      }

      // The default WebViewClient handling cancels the load; the controller is then told about the
      // error and the dialog closes.
      super.onReceivedSslError(view, handler, error);

      // The controller is normally set in onAttach, so a null check only guards a callback
      // arriving before attachment.
      if (loginController != null) {
        String message;
        if (error != null) {
          message = "ssl error with code: " + error.getPrimaryError();
        } else {
          message = "ssl error";
        }
        loginController.dismissWithError(message);
        MyGamesLoginFragment.this.dismiss();
      }
    }
  }

  /**
   * Only writes page console output to the log; the return value comes from the default
   * WebChromeClient.
   */
  private static class LoginWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      String string = "MRGSMyGames Console " + String.format("%s - %s",
                                                              consoleMessage.messageLevel(),
                                                              consoleMessage.message());
      MRGSLog.vp(string);
      return super.onConsoleMessage(consoleMessage);
    }
  }
}
