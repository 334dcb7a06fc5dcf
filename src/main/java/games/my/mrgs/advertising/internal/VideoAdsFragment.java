/*
 * Plays a video ad in a full-screen dialog, with a close button carrying a countdown ring, a mute
 * toggle and an image banner that can take the video's place. onCreate builds a VideoAdsController
 * from the fragment arguments. Lifecycle calls, back presses, clicks, touches and the VideoView's
 * prepared, completion and error events are forwarded to it, and it drives the screen through the
 * public setters. Setters that load drawables first check isAdded, since getResources needs the
 * fragment attached to a host. Cutout margins are applied once per view through its tag.
 */
package games.my.mrgs.advertising.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;

public class VideoAdsFragment extends AdsBaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        controller = new VideoAdsController(this, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is handed to the controller instead of cancelling the dialog.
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
        View view = setupView(inflater, container);
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onPause() {
        // Here the controller is notified before the base class pauses, and likewise before it
        // resumes.
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        controller.onResume();
        super.onResume();
    }

    @Override
    public void dismiss() {
        // Closing still works after the host activity has saved its state, where a plain dismiss
        // would throw.
        super.dismissAllowingStateLoss();
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.video_ads, container, false);

        // All five views must exist in the inflated layout; the setters below use them without
        // null checks.
        videoView = view.findViewById(R.id.video);
        imageView = view.findViewById(R.id.image);
        closeButton = view.findViewById(R.id.close_button);
        closeProgress = view.findViewById(R.id.close_progress);
        muteButton = view.findViewById(R.id.mute_button);

        setupVideoView(videoView);
        setupImageView(imageView);
        setupCloseButton(closeButton, closeProgress);
        setupMuteButton(muteButton);

        // hasFocus is ignored, so the immersive flags are reapplied on every focus change.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> setFullScreenMode());

        return view;
    }

    private void setupCloseButton(TextView closeButton, ProgressBar closeProgress) {
        // Starts in the countdown look: back drawable with the progress ring visible.
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());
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

    private void setupImageView(ImageView imageView) {
        imageView.setOnClickListener(view -> controller.onImageClick());
    }

    private void setupMuteButton(ImageButton muteButton) {
        muteButton.setOnClickListener(view -> controller.onMuteButtonClick());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            muteButton.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupVideoView(VideoView videoView) {
        // Only ACTION_DOWN is consumed, giving one onVideoTouch per touch; returning true there
        // keeps the rest of the gesture coming to this listener, which returns false for it.
        videoView.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                controller.onVideoTouch();
                return true;
            }
            return false;
        });
        
        // These method references require the controller methods to match the VideoView
        // completion, error and prepared listener signatures; the error handler's boolean tells
        // VideoView whether the error was handled.
        videoView.setOnCompletionListener(controller::onVideoComplete);
        videoView.setOnErrorListener(controller::onVideoError);
        videoView.setOnPreparedListener(controller::onVideoPrepared);
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    /**
     * percent is passed straight to the ring and read against its max.
     */
    public void setCloseButtonProgress(int percent) {
        closeProgress.setProgress(percent);
    }

    public void setCloseButtonCleanBackground() {
        // getResources() throws when the fragment is not attached, so late controller calls are
        // logged and ignored instead.
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for setCloseButtonCleanBackground()");
            return ;
        }
        VectorDrawableCompat bannerCloseDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(bannerCloseDrawable);
        closeProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the plain close icon: clears the countdown text and hides the ring, which keeps
     * its space because it is INVISIBLE rather than GONE.
     */
    public void setCloseButtonBackground() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for setCloseButtonBackground()");
            return ;
        }
        VectorDrawableCompat bannerCloseDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(bannerCloseDrawable);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * The icon reflects the sound state, sound-on here and sound-off in showMutedButton;
     * visibility is handled separately by showMuteButton and hideMuteButton.
     */
    public void showUnmutedButton() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for showUnmutedButton()");
            return ;
        }

        VectorDrawableCompat bannerMuteDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(bannerMuteDrawable);
    }

    public void showMutedButton() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for showMutedButton()");
            return ;
        }
        VectorDrawableCompat bannerMuteDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
        muteButton.setImageDrawable(bannerMuteDrawable);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    public void hideMuteButton() {
        muteButton.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showImageBanner() {
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the video to transparent over 20 ms and only then removes it from layout with GONE.
     */
    public void hideVideoView() {
        videoView.animate()
        .alpha(0)
        .setDuration(20)
        .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                videoView.setVisibility(View.GONE);
            }
        });
    }

    private void updatePosition(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Both horizontal margins grow by the left plus right safe insets, so a right inset of
            // 90 adds 90 on both sides. The tag limits this to one pass per view, while the close
            // button, ring and mute button each register their own listener.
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

    /**
     * Only sets the source; preparation then reports to controller::onVideoPrepared, registered in
     * setupVideoView.
     */
    public void showVideoAdFromPath(String adsFilePath) {
        videoView.setVideoPath(adsFilePath);
    }

    public void showImageAdDrawable(Drawable baseImage) {
        imageView.setImageDrawable(baseImage);
    }

    // ----

    private VideoAdsController controller;

    private VideoView videoView;
    private ImageButton muteButton;
    private ImageView imageView;
    private TextView closeButton;
    private ProgressBar closeProgress;
}
