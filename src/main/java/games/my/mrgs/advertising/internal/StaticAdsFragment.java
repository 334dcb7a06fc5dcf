/*
 * Shows a static image ad in a translucent dialog, inside a clickable container with a close
 * button. onCreate builds a StaticAdsController from the fragment arguments. View creation,
 * resume, back presses, close clicks and image clicks go to it, and it calls back into
 * positionImageView and showImageAdDrawable. Fitting the image needs the root view's measured
 * size, and cutout margins are added to the container once, tracked through a view tag.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;

public class StaticAdsFragment extends AdsBaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        controller = new StaticAdsController(this, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back goes to the controller rather than cancelling the dialog.
        Dialog dialog = new Dialog(getActivity(), R.style.TranslucentTheme) {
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
        View view = setupView(inflater, container);
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        rootView = (FrameLayout) inflater.inflate(R.layout.static_ads, container, false);

        imageContainer = rootView.findViewById(R.id.image_container);
        imageView = rootView.findViewById(R.id.image);
        closeButton = rootView.findViewById(R.id.close_button);

        // On each focus change this reapplies immersive mode, resets the close button background
        // and re-registers the click and inset listeners.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
            setFullScreenMode();
            setupCloseButton();
            setupImageContainer();
        });

        return rootView;
    }

    private void setupCloseButton() {
        setCloseButtonBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());
    }

    private void setupImageContainer() {
        imageContainer.setOnClickListener(view -> controller.onImageClick());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageContainer.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
        }
    }

    /**
     * Only the close icon drawable is set; this screen has no countdown text or progress ring.
     */
    public void setCloseButtonBackground() {
        VectorDrawableCompat bannerCloseDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setBackground(bannerCloseDrawable);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    private void updatePosition(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Both horizontal margins grow by the sum of the left and right safe insets, so the
            // shift is symmetric. Example: left 0 and right 90 add 90 to each side, while top and
            // bottom get their own insets. The tag limits this to one pass per view.
            if (insets.getDisplayCutout() != null && ((Boolean) v.getTag() == null)) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                params.leftMargin += insets.getDisplayCutout().getSafeInsetLeft() + insets.getDisplayCutout().getSafeInsetRight();
                params.rightMargin += insets.getDisplayCutout().getSafeInsetRight() + insets.getDisplayCutout().getSafeInsetLeft();
                params.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                params.bottomMargin += insets.getDisplayCutout().getSafeInsetBottom();
                v.setTag(true);
                v.setLayoutParams(params);
                v.requestLayout();
                insets.consumeDisplayCutout();
            }
        }
    }

    /**
     * Fits an ad of width x height into the measured root while keeping its aspect ratio, then
     * centres it with top-left margins. Example: a 1080x1920 root and a 600x400 image give scale
     * min(1.8, 4.8) = 1.8, size 1080x720, left margin 0 and top margin 600. With an unmeasured 0x0
     * root the scale is 0 and the container gets size 0.
     */
    public void positionImageView(float width, float height) {
        MRGSLog.d("MRGSAdvertising StaticAdsFragment : w - " + width + " h - " + height);
        int fw = rootView.getMeasuredWidth();
        int fh = rootView.getMeasuredHeight();

        float scale = Math.min(fw / width, fh / height);

        int w = (int) (width * scale);
        int h = (int) (height * scale);

        FrameLayout.LayoutParams newFrameParams = new FrameLayout.LayoutParams(w, h);
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        newFrameParams.leftMargin = (int) ((fw - w) / 2);
        newFrameParams.topMargin = (int) ((fh - h) / 2);

        // Margins already on the container, such as cutout offsets from updatePosition, are
        // carried over; since the tag is already set, they are not added a second time.
        newFrameParams.leftMargin += frameParams.leftMargin;
        newFrameParams.topMargin += frameParams.topMargin;
        newFrameParams.rightMargin += frameParams.rightMargin;
        newFrameParams.bottomMargin += frameParams.bottomMargin;

        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + newFrameParams.leftMargin + " tmargin - " + newFrameParams.topMargin);

        imageContainer.setLayoutParams(newFrameParams);
        imageContainer.requestLayout();

        // New layout params replace the old ones, so the inset listener is attached again; it
        // changes margins only for a view whose tag is still unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageContainer.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
        }
    }

    private void setFullScreenMode() {
        // Same immersive flags as in setupView's focus listener; getDialog() must be non-null
        // here.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    public void showImageAdDrawable(Drawable adImage) {
        imageView.setImageDrawable(adImage);
    }

    // ----

    private FrameLayout rootView;
    private FrameLayout imageContainer;
    private ImageView imageView;
    private ImageButton closeButton;

    private StaticAdsController controller;
}
