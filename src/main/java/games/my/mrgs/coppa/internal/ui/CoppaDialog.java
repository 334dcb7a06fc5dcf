/*
 * Shows the COPPA flow in a full-screen dialog fragment whose body is a WebView, and acts as the
 * view half of a presenter contract. show() packs the options and a result receiver into the
 * fragment arguments; onCreate turns them, plus the storage from the MRGSCOPPA singleton, into a
 * CoppaPresenter, and dismisses the dialog if that fails. onViewCreated sets up the window and the
 * WebView, then asks the presenter to load content; the presenter drives the screen through the
 * Contract.View methods. A layout listener detects the soft keyboard and injects JavaScript that
 * lifts the page's text or email input above it, then resets the page when the keyboard hides.
 * Back presses and view teardown are forwarded to the presenter.
 */
package games.my.mrgs.coppa.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.utils.AlertUtils;
import games.my.mrgs.coppa.internal.utils.KeyboardUtils;
import games.my.mrgs.gdpr.R;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * When setup fails the dialog dismisses itself and leaves presenter null, so every later use of
 * presenter is guarded by a null check.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaDialog extends DialogFragment implements Contract.View {

    /**
     * The argument keys must match the ones createPresenter reads back; either value may be null.
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, though the transaction is then not kept if that state is restored.
     */
    public static void show(@NonNull Activity parent,
                            @Nullable CoppaOptions coppaOptions,
                            @Nullable ResultReceiver receiver) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("coppa_options", coppaOptions);
        arguments.putParcelable("callback", receiver);
        DialogFragment dialog = new CoppaDialog();
        dialog.setArguments(arguments);
        parent.getFragmentManager()
                .beginTransaction()
                .add(dialog, "MRGSCoppaDialog")
                .commitAllowingStateLoss();
    }

    private WebView webView;
    private View loaderView;
    private TextView loaderTextView;

    private Contract.Presenter presenter;

    /**
     * Remembers what the previous layout pass saw, so each script runs once per keyboard show or
     * hide rather than on every layout pass.
     */
    private boolean isKeyboardShow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MRGSCoppaDialog", "onCreate");
        // Without a presenter nothing can load, so the dialog closes at once instead of staying on
        // an empty page.
        final boolean isCreated = createPresenter(getArguments());
        if (!isCreated) {
            Log.d("MRGSCoppaDialog", "Couldn't extract arguments, so close the dialog");
            dismissAllowingStateLoss();
        }
    }

    /**
     * Returns false for null or empty arguments, for any exception while unparceling, and for
     * missing storage. The cast assumes the singleton is a CoppaIml. A true result does not mean
     * both values are present, since getParcelable yields null for a key holding null.
     */
    private boolean createPresenter(@Nullable Bundle arguments) {
        if (arguments == null || arguments.isEmpty()) {
            Log.d("MRGSCoppaDialog", "Arguments cannot be null or empty");
            return false;
        }
        CoppaOptions coppaOptions;
        ResultReceiver resultReceiver;
        try {
            coppaOptions = arguments.getParcelable("coppa_options");
            resultReceiver = arguments.getParcelable("callback");
        } catch (Throwable throwable) {
            Log.d("MRGSCoppaDialog", "Extract arguments, failed: " + throwable);
            return false;
        }
        CoppaStorage storage = ((CoppaIml) MRGSCOPPA.getInstance()).getEmailStorage();
        if (storage == null) {
            Log.d("MRGSCoppaDialog", "Get storage, failed: cause storage is null");
            return false;
        }
        this.presenter = new CoppaPresenter(this, coppaOptions, storage, resultReceiver);
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The default back handling would cancel the dialog; routing it to the presenter leaves
        // that decision to the presenter.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                CoppaDialog.this.onBackPressed();
            }
        };
    }

    @Override
    public int getTheme() {
        return R.style.CoppaDialogTheme;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_coppa, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // From API 30 the system bars are hidden and return only briefly on a swipe, and below API
        // 35 the content is also laid out behind them; older versions only get a translucent
        // status bar.
        Window window = getDialog().getWindow();
        if (window != null) {
            if (Build.VERSION.SDK_INT >= 30) {
                if (Build.VERSION.SDK_INT < 35) {
                    WindowCompat.setDecorFitsSystemWindows(window, false);
                }
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
                controller.hide(WindowInsetsCompat.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                //noinspection deprecation
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // The view fields are filled before the WebView is configured and before loadContent,
        // because the Contract.View methods the presenter calls use them.
        this.webView = view.findViewById(R.id.web_view);
        this.loaderView = view.findViewById(R.id.loader_view);
        this.loaderTextView = view.findViewById(R.id.loader_text);
        applyRootLayout(view);
        applyWebViewSettings(webView);
        if (presenter != null) {
            presenter.loadContent();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void applyWebViewSettings(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebClient(presenter));
        webView.setWebChromeClient(new ChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        // This reads the dialog's window, so it only works after onCreateDialog has run.
        setKeyboardHeightOffset(webView);
    }

    private void setKeyboardHeightOffset(WebView webView) {
        View decorView = getDialog().getWindow().getDecorView();
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                int rootViewHeight = decorView.getHeight();
                decorView.getWindowVisibleDisplayFrame(r);
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = rootViewHeight - (r.bottom + r.top);
                // Example: with a decor height of 2000, a visible frame top of 0 and a bottom of
                // 1200, keypadHeight is 800, so the keyboard branch runs. When the keyboard is
                // closed the frame reaches the bottom of the decor and the value drops to zero or
                // below.
                if (keypadHeight > 0) {
                    if (!isKeyboardShow) {
                        isKeyboardShow = true;
                        // The script runs only on a fully loaded page. If the keyboard opens
                        // earlier, isKeyboardShow is still set, so no offset is applied until the
                        // keyboard hides and opens again.
                        if (webView.getProgress() == 100) {
                            // keyboard is shown, need to control view visible
                            String getElementAboveInput = "javascript:(function(){" +
                                    "var elements = document.querySelectorAll('input');" +
                                    "for(var i = 0; i < elements.length; i++){" +
                                    "   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){" +
                                    "       return (window.outerHeight - elements[i].getBoundingClientRect().bottom);" +
                                    "   }" +
                                    "};" +
                                    "})()";
                            // The script returns, for the first text or email input, the distance
                            // in CSS pixels from its bottom edge to the window's outer height. The
                            // callback gets it as a JSON string, which is null when no such input
                            // exists.
                            webView.evaluateJavascript(getElementAboveInput,
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            MRGSLog.d("Coppa web view visible value: " + value);
                                            if (isJsValueExist(value)) {
                                                // The distance may be fractional, so it is parsed as
                                                // a double and truncated; for example 312.5 becomes
                                                // 312.
                                                int startHeightInput = (int) Double.parseDouble(value);
                                                setInputKeyboardOffsetIfNeed(webView, keypadHeight, startHeightInput);
                                            }
                                        }
                                    });
                        }
                    }
                } else {
                    // When the keyboard closes, the root element's bottom offset goes back to 0px,
                    // undoing the shift made by setInputKeyboardOffsetIfNeed.
                    if (isKeyboardShow) {
                        isKeyboardShow = false;
                        if (webView.getProgress() == 100) {
                            String adjustBottomScroll = "javascript:(function(){" +
                                    "var elements = document.querySelectorAll('input');" +
                                    "for(var i = 0; i < elements.length; i++){" +
                                    "   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){" +
                                    "      document.firstElementChild.style.bottom = " + 0 + " + 'px';" +
                                    "   }" +
                                    "};" +
                                    "})()";
                            // A javascript: URL runs the script without returning a value, which
                            // this reset does not need.
                            webView.loadUrl(adjustBottomScroll, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Converts the keyboard height from physical pixels to dp so it can be compared with the
     * input's distance from the bottom. Example: 800 px at density 2.0 is 400 dp; an input 300
     * above the bottom is covered, so the gap is 100, and the page moves up by that gap plus the
     * input's clientHeight. An input already clear of the keyboard leaves the page as it is.
     */
    private void setInputKeyboardOffsetIfNeed(WebView webView, int keyboardHeight, int heightInput) {
        int keyboardHeightDp = (int) ((keyboardHeight / (double) getResources().getDisplayMetrics().density));
        if (heightInput < keyboardHeightDp) {
            if (webView.getProgress() == 100) {
                // The gap is baked into the script as a number literal, and the shift comes from
                // making the root element position:relative and setting its bottom.
                String getElementAboveInput = "javascript:(function(){ " +
                        "function offsetInput(input){" +
                        "   var offsetHeight = parseInt(" + (keyboardHeightDp - heightInput) + " + input.clientHeight);" +
                        "   document.firstElementChild.style.position = 'relative';" +
                        "   document.firstElementChild.style.bottom = offsetHeight + 'px';" +
                        "};" +
                        "var elements = document.querySelectorAll('input');" +
                        "for(var i = 0; i < elements.length; i++){" +
                        "   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){" +
                        "       elements[i].addEventListener('focus', offsetInput(elements[i]));" +
                        "   }" +
                        "};" +
                        "})()";
                webView.evaluateJavascript(getElementAboveInput, null);
            }
        }
    }

    /**
     * evaluateJavascript returns JSON, so an undefined or null result arrives as the text null and
     * an empty JS string as two quote characters; these and an empty value all count as no result.
     */
    private boolean isJsValueExist(String value) {
        return MRGSStringUtils.isNotEmpty(value) && !value.equals("null") && !value.equals("\"\"");
    }

    /**
     * Returns the application context rather than the activity. It may only be called while the
     * fragment has an activity, because getActivity() is null otherwise.
     */
    @Override
    public Context getContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * Each Contract.View method below does nothing when isDetached() is true, and otherwise relies
     * on the view fields set in onViewCreated.
     */
    @Override
    public void showLoader(@NonNull String text) {
        if (!isDetached()) {
            loaderTextView.setText(text);
            loaderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoader() {
        if (!isDetached()) {
            loaderView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showPage(@NonNull String content) {
        if (!isDetached()) {
            // The HTML string is loaded as UTF-8 with a null base URL and a null history URL.
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    @Override
    public void hideKeyboard() {
        if (!isDetached()) {
            KeyboardUtils.hideKeyboard(getDialog());
        }
    }

    /**
     * The alert is shown on the activity rather than inside the dialog, and it is skipped when the
     * fragment has no activity.
     */
    @Override
    public void showError(@NonNull String title, @NonNull String message) {
        if (isDetached()) return;
        Activity activity = getActivity();
        if (activity != null) {
            AlertUtils.showAlert(activity, title, message);
        }
    }

    @Override
    public void closeDialog() {
        // Any page load in progress is stopped before the dismiss. dismissAllowingStateLoss allows
        // closing after the activity has saved its state.
        if (!isDetached()) {
            webView.stopLoading();
            dismissAllowingStateLoss();
        }
    }

    /**
     * Called from the Dialog's back handler; when the presenter is null, back does nothing.
     */
    private void onBackPressed() {
        if (!isDetached()) {
            if (presenter != null) {
                presenter.onBackPressed();
            }
        }
    }

    private void applyRootLayout(@NonNull View rootView) {
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
