/*
 * Shows a playable ad page in a WebView inside a full-screen dialog, with a close button that
 * carries a progress ring and text. The fragment only builds and adjusts views. onCreate builds a
 * PlayableAdsController from the fragment arguments, and back presses, close clicks, view
 * creation, pause and resume are forwarded to it. The controller drives the display through the
 * public show, hide and set methods, which touch views bound in setupView, so they work only after
 * onCreateView has run.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;

public class PlayableAdsFragment extends AdsBaseFragment {

    public static PlayableAdsFragment newFragmentInstance() {
        PlayableAdsFragment fragment = new PlayableAdsFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        controller = new PlayableAdsController(this, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is routed to the controller instead of the default handling, which would cancel the
        // dialog; the dialog closes on back only if the controller closes it.
        Dialog dialog = new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before the controller is told the view exists, so its callbacks can
        // already use the setters.
        View view = setupView(inflater, container);
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.playable_ads, container, false);

        this.webView = view.findViewById(R.id.webview);
        this.backgroundImage = view.findViewById(R.id.image);
        this.closeButton = view.findViewById(R.id.close_button);
        this.progressBar = view.findViewById(R.id.progress_bar);
        this.closeProgress = view.findViewById(R.id.close_progress);

        setupWebView(webView);
        setupCloseButton(closeButton, closeProgress);

        // The listener ignores hasFocus, so immersive flags are reapplied on every focus change,
        // gained or lost.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> setFullScreenMode());

        return view;
    }

    private void setupWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        webView.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private void setupCloseButton(TextView closeButton, ProgressBar closeProgress) {
        // The button starts in its countdown look: back drawable with the progress ring shown.
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());
        // Display cutout insets exist only from API 28, so older devices keep the layout margins
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
            closeProgress.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
        }
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    /**
     * percent goes straight to ProgressBar.setProgress, so it is read against that bar's max.
     */
    public void setCloseButtonProgress(int percent) {
        closeProgress.setProgress(percent);
    }

    public void setCloseButtonCleanBackground() {
        VectorDrawableCompat bannerCloseDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(bannerCloseDrawable);
        closeProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Switches from the countdown look to the plain close icon, clearing any countdown text and
     * hiding the progress ring.
     */
    public void setCloseButtonBackground() {
        VectorDrawableCompat bannerCloseDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(bannerCloseDrawable);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void updatePosition(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The tag marks a view already shifted, so repeated inset dispatches add the cutout
            // offset once. Example: a top margin of 16 with a safe top inset of 80 becomes 96, and
            // later passes leave it there.
            if (insets.getDisplayCutout() != null && ((Boolean) v.getTag() == null)) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                params.rightMargin += insets.getDisplayCutout().getSafeInsetRight();
                params.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                v.setTag(true);
                v.setLayoutParams(params);
                v.requestLayout();
                insets.consumeDisplayCutout();
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void showImageBackground(Drawable image) {
        backgroundImage.setImageDrawable(image);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    public void hideImageBackground() {
        backgroundImage.setVisibility(View.GONE);
    }

    /**
     * Hides status and navigation bars in sticky immersive mode and lays content out behind them;
     * getDialog() is dereferenced, so the fragment must be shown as a dialog.
     */
    private void setFullScreenMode() {
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
              | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    public void showAdsFromFilePath(String adsFilePath) {
        final String filePath = "file://" + adsFilePath;
        webView.loadUrl(filePath);
    }

    // ----

    private WebView webView;

    private ImageView backgroundImage;
    private TextView closeButton;
    private ProgressBar progressBar;
    private ProgressBar closeProgress;

    private PlayableAdsController controller;
}
