/*
 * Runs one video show from inside its fragment. showAds packs the campaign as JSON, the payload
 * and the result receiver into the fragment's arguments. The fragment builds a controller from
 * them and forwards its view, lifecycle, touch and player events here. While the video plays, a
 * main-thread ticker reads the position every tick to report progress and drive the close
 * countdown. close dismisses the fragment, sends the final show event and answers the receiver
 * once with skipped and uncompleted flags.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.os.BundleCompat;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.advertising.internal.VideoEventSender;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Plays a video campaign: the close button counts down the campaign's skip time (a campaign
 * without one can only be closed at the end), the mute button toggles the sound, and after the
 * video the companion image is shown. Playback is reported through {@link VideoEventSender}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class VideoAdsController {

    /**
     * Period of the ticker in ms, so progress and the countdown refresh ten times a second.
     */
    private static final long TICK_MILLIS = 100;

    /**
     * Taken from the arguments; without one the constructor closes the show at once.
     */
    private final ResultReceiver resultReceiver;
    private @Nullable VideoEventSender eventSender;

    /**
     * Held weakly so the controller does not keep a dismissed fragment alive; every use checks for
     * null.
     */
    private WeakReference<VideoAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;

    /**
     * Bound to the main looper so ticks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = this::onTick;

    private @Nullable MediaPlayer mediaPlayer;
    /**
     * Zero or less means no countdown: the close button is then enabled only when the video
     * completes.
     */
    private int skipSeconds;
    /**
     * Wall-clock time in ms before which taps on the video or image are ignored.
     */
    private long disableClicksUntil;
    /**
     * Video length in ms from the player; zero until prepared, and progress is not reported while
     * it is zero.
     */
    private int duration;
    /**
     * Last known playback position in ms; playback resumes from it after a pause.
     */
    private int position;
    /**
     * Set on the first prepare only, so the start event is sent once even if the player is
     * prepared again after a pause.
     */
    private boolean started;
    /**
     * Once set, the ticker stops and the result is no longer counted as skipped.
     */
    private boolean completed;
    private boolean muted;
    private boolean closeButtonEnabled;
    /**
     * Set on resume and cleared after a link opens, so one tap opens one link until the user comes
     * back.
     */
    private boolean clickEnabled;
    /**
     * Makes close act once; later calls return at once.
     */
    private boolean closed;

    /**
     * Any missing argument ends the show through close(true), which reports a failure to the
     * receiver if there is one.
     */
    public VideoAdsController(VideoAdsFragment fragment, Bundle intent) {
        this.weakFragment = new WeakReference<>(fragment);
        this.resultReceiver = BundleCompat.getParcelable(intent, "result_receiver", ResultReceiver.class);
        if (this.resultReceiver == null) {
            MRGSLog.d("VideoAdsController can not extract result receiver from intent");
            close(true);
            return;
        }

        String campaignJson = intent.getString("campaign");
        if (campaignJson == null) {
            MRGSLog.d("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        String payload = intent.getString("payload");

        // The campaign JSON written by showAds is parsed back into a campaign.
        this.campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        if (this.campaign != null) {
            this.eventSender = new VideoEventSender(this.campaign, payload);
            skipSeconds = this.campaign.getSkipSeconds();
            // Counted from construction, not from playback start: a clickInSeconds of 3 ignores
            // taps for the first 3000 ms after the controller is built.
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(this.campaign.getClickInSeconds());
        } else {
            MRGSLog.d("VideoAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * Does nothing when the activity is null or destroyed, and then no result reaches the
     * receiver. The argument keys are the ones the constructor reads.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload, @NonNull ResultReceiver resultReceiver) {
        if (activity != null && !activity.isDestroyed()) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            VideoAdsFragment adsFragment = new VideoAdsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("campaign", campaign.toMRGSMap().asJsonString());
            bundle.putString("payload", payload);
            bundle.putParcelable("result_receiver", resultReceiver);
            adsFragment.setArguments(bundle);
            adsFragment.show(fragmentManager, VideoAdsController.class.getSimpleName());
        }
    }

    public void onViewCreated() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment == null || campaign == null) return;

        File cacheDir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
        String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(cacheDir, campaign);
        String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(cacheDir, campaign);
        MRGSLog.d(String.format("VideoAdsController show campaign id: %s video path: %s image path: %s", campaign.getId(), videoPath, imagePath));

        // The mute button stays hidden until the player is prepared, and starts in the unmuted
        // state.
        fragment.hideMuteButton();
        fragment.showUnmutedButton();
        if (imagePath != null) {
            // The companion image is decoded in the background now so it is ready to show after
            // the video.
            loadImageBannerFromPath(imagePath);
        }
        // Without a cached video the show fails at once and a loading error is recorded.
        if (videoPath == null) {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            // Closed once the fragment has been created: a dialog fragment can't be removed while it builds its view.
            handler.post(() -> close(true));
            return;
        }
        fragment.showVideoAdFromPath(videoPath);
    }

    public void onResume() {
        clickEnabled = true;
        // The ticker restarts only if playback had started and not yet finished.
        if (started && !completed) {
            handler.post(ticker);
        }
    }

    public void onPause() {
        // Ticks stop while paused; a pause event is sent only mid-playback.
        handler.removeCallbacks(ticker);
        if (started && !completed && eventSender != null) {
            eventSender.onPauseVideo();
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Back presses and close taps are both ignored until the close button is enabled; a close here
     * is not a failure.
     */
    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * A tap on the video opens the campaign's link.
     */
    public void onVideoTouch() {
        // Each tap that passes canClick sends a click event and opens the link.
        if (canClick()) {
            if (eventSender != null) eventSender.onClickVideo(appContext());
            openLink(campaign.getLink());
        }
    }

    /**
     * A tap on the image shown after the video opens the companion link, or the campaign's link.
     */
    public void onImageClick() {
        if (canClick()) {
            if (eventSender != null) eventSender.onClickBanner(appContext());
            String companion = campaign.getCompanionClickThrough();
            openLink(MRGSStringUtils.isNotEmpty(companion) ? companion : campaign.getLink());
        }
    }

    public void onMuteButtonClick() {
        // The sound toggles on every tap, but an event is sent only when muting.
        muted = !muted;
        applyVolume();
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            if (muted) {
                fragment.showMutedButton();
            } else {
                fragment.showUnmutedButton();
            }
        }
        if (muted && eventSender != null) {
            eventSender.onMuteVideo(appContext());
        }
    }

    /**
     * Called on every prepare, including after a pause, so it resumes from the stored position and
     * reapplies the mute state.
     */
    public void onVideoPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        duration = mediaPlayer.getDuration();
        applyVolume();
        if (position > 0) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();

        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
        if (!started) {
            started = true;
            if (eventSender != null) eventSender.onStartVideo(appContext());
        }
        // Removing before posting keeps a single ticker chain, even if prepare runs twice.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /**
     * Progress 1.0 is sent explicitly, since the last tick may have come before the end. Setting
     * position to duration makes close report the full length.
     */
    public void onVideoComplete(MediaPlayer mediaPlayer) {
        handler.removeCallbacks(ticker);
        completed = true;
        position = duration;
        if (eventSender != null) {
            eventSender.onPlayerProgress(appContext(), 1.0);
            eventSender.onVideoCompleted(appContext());
        }

        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
            fragment.hideVideoView();
            fragment.showImageBanner();
        }
        enableCloseButton();
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so no completion callback follows.
     * The show then closes as a failure.
     */
    public boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        MRGSLog.d("VideoAdsController video error what: " + what + " extra: " + extra);
        handler.removeCallbacks(ticker);
        if (campaign != null) {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
        }
        if (eventSender != null) {
            eventSender.onVideoError(appContext(), "MediaPlayer error " + what + " " + extra);
        }
        close(true);
        return true;
    }

    /**
     * Stops silently once the player is gone, the video has completed or the show is closed,
     * without rescheduling itself.
     */
    private void onTick() {
        MediaPlayer player = mediaPlayer;
        if (player == null || completed || closed) return;
        try {
            position = player.getCurrentPosition();
        } catch (IllegalStateException e) {
            // The video view has released the player (paused); the last position stays.
            return;
        }
        if (duration > 0 && eventSender != null) {
            eventSender.onPlayerProgress(appContext(), (double) position / duration);
        }

        // Runs only while a countdown exists and the close button is still disabled.
        if (skipSeconds > 0 && !closeButtonEnabled) {
            long skipMillis = TimeUnit.SECONDS.toMillis(skipSeconds);
            VideoAdsFragment fragment = weakFragment.get();
            // With skipSeconds 5 and position 2300: skipMillis is 5000, the 2700 ms left gives 2
            // whole seconds plus 1, so "3" is shown, and progress is 2300*100/5000 = 46.
            if (position >= skipMillis) {
                enableCloseButton();
            } else if (fragment != null) {
                fragment.showCloseButton();
                fragment.setCloseButtonText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(skipMillis - position) + 1));
                fragment.setCloseButtonProgress((int) (position * 100 / skipMillis));
            }
        }
        // Reschedules itself; onPause, completion, an error and close each remove it.
        handler.postDelayed(ticker, TICK_MILLIS);
    }

    private void enableCloseButton() {
        closeButtonEnabled = true;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
            fragment.setCloseButtonBackground();
        }
    }

    /**
     * Volume is either full or zero on both channels. A player in the wrong state throws
     * IllegalStateException, which is only logged.
     */
    private void applyVolume() {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            float volume = muted ? 0f : 1f;
            try {
                player.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                MRGSLog.d("VideoAdsController can not set volume: " + e);
            }
        }
    }

    /**
     * Taps count only with a campaign, clicks enabled, and the click delay over.
     */
    private boolean canClick() {
        return campaign != null && clickEnabled && System.currentTimeMillis() >= disableClicksUntil;
    }

    /**
     * Clicks are disabled only after the activity starts; if no app can open the URL, clickEnabled
     * stays true and the next tap tries again.
     */
    private void openLink(String url) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && MRGSStringUtils.isNotEmpty(url)) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                StaticAdsController.startActivityFromFragment(fragment, intent);
                clickEnabled = false;
            } catch (ActivityNotFoundException ex) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    /**
     * Decoding runs off the main thread, scaled against the screen size. An empty bitmap size, a
     * gone fragment or a failed decode yields no drawable, and nothing is shown.
     */
    private void loadImageBannerFromPath(final String path) {
        Callable<BitmapDrawable> callable = () -> {
            final VideoAdsFragment fragment = weakFragment.get();
            Rect rect = MRGSImageUtils.getBitmapSize(path);
            if (rect.isEmpty() || fragment == null || fragment.getActivity() == null) return null;

            int screenWidth = MRGSDevice.getInstance().getScreenWidth();
            int screenHeight = MRGSDevice.getInstance().getScreenHeight();
            Bitmap scaledBitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, rect.width(), rect.height(), screenWidth, screenHeight);
            return scaledBitmap != null ? new BitmapDrawable(fragment.getActivity().getResources(), scaledBitmap) : null;
        };
        // The result is delivered as an optional; the fragment is looked up again because it may
        // have gone while decoding.
        ThreadUtils.invokeInBackground(callable, imageBanner -> {
            final VideoAdsFragment fragment = weakFragment.get();
            if (imageBanner.isPresent() && fragment != null) {
                fragment.showImageAdDrawable(imageBanner.get());
            }
        });
    }

    private Context appContext() {
        return MRGService.getAppContext();
    }

    /**
     * Flags by case: closing after completion gives false and false, closing mid-video after the
     * countdown gives skipped true, and a failure gives uncompleted true only. The show-completed
     * event carries the last known position.
     */
    private void close(boolean isFailure) {
        if (closed) return;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            closed = true;
            handler.removeCallbacks(ticker);
            fragment.dismiss();

            if (eventSender != null) {
                eventSender.onShowCompleted(appContext(), position, false);
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("games.my.mrgs.advertising.callback.skipped", !completed && !isFailure);
            bundle.putBoolean("games.my.mrgs.advertising.callback.uncompleted", isFailure);
            if (resultReceiver != null) resultReceiver.send(Activity.RESULT_OK, bundle);
        }
    }
}
