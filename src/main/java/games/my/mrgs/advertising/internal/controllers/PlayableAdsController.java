/*
 * Runs a full-screen playable ad inside a WebView. showAds starts PlayableAdsActivity with a
 * bundle whose keys match the ones the constructor reads back. onViewCreated wires the WebView,
 * creates two countdown timers and loads the cached page and background image; the timers start
 * only when the page finishes loading. One timer unlocks the close button after the campaign's
 * skip delay, and the other sends the show event part way through that delay. Both timers are
 * cancelled on pause and rebuilt from their remaining seconds on resume, and closing reports the
 * outcome through the result receiver and finishes the host activity.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.os.BundleCompat;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.advertising.internal.PlayableAdsFragment;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PlayableAdsController {

    private String url;
    /**
     * Set true only when the close countdown finishes and reset to false on every tick; until then
     * close and back presses are ignored.
     */
    private boolean closeButtonEnabled;
    /**
     * Lets one tap open one link: set true on each resume and cleared once a store intent has
     * started.
     */
    private boolean bannerClickEnabled;
    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;

    /**
     * Campaign skip delay in seconds; it is also the full span the close button progress is
     * measured against.
     */
    private int skipSeconds;
    /**
     * Whole seconds left before the show event is sent; each one-second tick overwrites it so a
     * timer rebuilt after a pause continues from there.
     */
    private int sendingShowEventCountdown;
    /**
     * Keeps the show event to at most one send, whether the timer or a normal close sends it.
     */
    private boolean showEventSent;
    /**
     * Whole seconds left on the close countdown, used to rebuild that timer after a pause.
     */
    private int secondsLeft;

    /**
     * Null when the bundle lacks it, in which case the constructor closes at once as a failure.
     */
    private final ResultReceiver resultReceiver;
    private @Nullable
    CommonEventSender eventSender;

    /**
     * Held weakly so the controller does not keep the fragment alive; every UI helper checks for
     * null and does nothing once it is gone.
     */
    private WeakReference<PlayableAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;

    /**
     * Does nothing for a null or destroyed activity; the campaign travels as JSON text and is
     * parsed back in the constructor.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload, @NonNull ResultReceiver resultReceiver) {
        if (activity != null && !activity.isDestroyed()) {
            Bundle bundle = new Bundle();
            bundle.putString("campaign", campaign.toMRGSMap().asJsonString());
            bundle.putString("payload", payload);
            bundle.putParcelable("result_receiver", resultReceiver);

            PlayableAdsActivity.start(activity, bundle);
        }
    }

    /**
     * The weak reference is set first so close(true) can reach the fragment when the receiver, the
     * campaign text or the parsed campaign is missing; in those cases url, skipSeconds and the
     * event sender keep their defaults.
     */
    public PlayableAdsController(PlayableAdsFragment fragment, Bundle intent) {
        this.weakFragment = new WeakReference<>(fragment);
        this.resultReceiver = BundleCompat.getParcelable(intent, "result_receiver", ResultReceiver.class);
        if (this.resultReceiver == null) {
            MRGSLog.vp("PlayableAdsController can not extract result receiver from intent");
            close(true);
            return;
        }

        String campaignJson = intent.getString("campaign");
        if (campaignJson == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        String payload = intent.getString("payload");

        this.campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        if (this.campaign != null) {
            this.eventSender = new CommonEventSender(this.campaign, payload);

            skipSeconds = this.campaign.getSkipSeconds();
            // Example: skipSeconds 10 and a send time of 0.5 give 5 seconds; the int cast drops
            // any fraction.
            sendingShowEventCountdown = (int) (skipSeconds * this.campaign.getSendTime());
            url = this.campaign.getLink();
        } else {
            MRGSLog.vp("PlayableAdsController can not extract campaign from json");
            close(true);
        }
    }

    public void onViewCreated() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            WebView webView = fragment.getWebView();
            webView.setBackgroundColor(Color.BLACK);
            webView.setWebChromeClient(new ChromeClient());
            // The same bridge is exposed under two global names, so page scripts that use either
            // name reach openStoreLink.
            webView.addJavascriptInterface(new JavaScriptInterface(), "FbPlayableAd");
            webView.addJavascriptInterface(new JavaScriptInterface(), "mraid");
            webView.setWebChromeClient(new ChromeClient());
            webView.setWebViewClient(new PlayableAdsWebViewClient());
            // JavaScript must be on for the page and for the bridge objects registered above.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // The timers are only created here; onPageFinished starts them, so the countdowns run
            // only once the page has loaded.
            secondsLeft = skipSeconds;
            createCloseButtonTimer(secondsLeft);
            createSendShowEventTimer(sendingShowEventCountdown);
            loadBackground();
            showProgressBar();
            loadData();
            // The close button stays hidden until onPageFinished shows it in its countdown state.
            hideCloseButton();
        }
    }

    /**
     * Does nothing while a timer exists, so onResume only rebuilds it after onPause has cleared
     * it; the 16 ms tick keeps the progress animation smooth, and onFinish unlocks closing.
     */
    private void createCloseButtonTimer(int seconds) {
        if (closeButtonTimer == null) {
            long millis = TimeUnit.SECONDS.toMillis(seconds);
            closeButtonTimer = new CountDownTimer(millis, 16) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    /**
     * Also does nothing while a timer exists; it ticks once a second only to record the remaining
     * seconds for a later resume.
     */
    private void createSendShowEventTimer(int seconds) {
        long millis = TimeUnit.SECONDS.toMillis(seconds);
        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(millis, TimeUnit.SECONDS.toMillis(1)/*frequency of ticks*/) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    // The flag check keeps the event single even if close has already sent it.
                    if (eventSender != null && !showEventSent) {
                        showEventSent = true;
                        // Uses the application context, which does not depend on the fragment
                        // still being attached.
                        Context appContext = MRGService.getAppContext();
                        eventSender.onShow(appContext);
                    }
                }
            };
        }
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    /**
     * Hands the fragment the cached playable file path for this campaign; the WebView's finish or
     * error callback then drives the rest.
     */
    private void loadData() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File path = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            String localFilePath = MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(path, campaign);
            fragment.showAdsFromFilePath(localFilePath);
        }
    }

    /**
     * Shows the cached background image while the page loads; a null path skips loading but is
     * still logged.
     */
    private void loadBackground() {
        final PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File path = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            String filePath = MRGSAdvertisingUtils.getPlayableAdsBackground(path, campaign);
            if (filePath != null) {
                loadImageBannerFromPath(filePath);
            }
            MRGSLog.vp(String.format("PlayableAdsController show campaign id: %s image path: %s", campaign.getId(), filePath));
        }
    }

    /**
     * Runs off the main thread. It reads only the image bounds first and returns null for an empty
     * size or a gone or detached fragment; otherwise it decodes the image scaled against the
     * screen size.
     */
    @NonNull
    private Callable<BitmapDrawable> createLoadingImageTask(final String path) {
        return () -> {
            final PlayableAdsFragment fragment = weakFragment.get();
            Rect rect = MRGSImageUtils.getBitmapSize(path);
            if (rect.isEmpty() || fragment == null || fragment.isDetached()) return null;

            int screenWidth = MRGSDevice.getInstance().getScreenWidth();
            int screenHeight = MRGSDevice.getInstance().getScreenHeight();
            Bitmap scaledBitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, rect.width(), rect.height(), screenWidth, screenHeight);
            if (scaledBitmap != null) {
                return new BitmapDrawable(fragment.getActivity().getResources(), scaledBitmap);
            } else {
                return null;
            }
        };
    }


    /**
     * The callback gets an optional result, and an empty one leaves the background unset with no
     * error reported. The fragment is looked up again because it may have gone during decoding.
     */
    private void loadImageBannerFromPath(String path) {
        Callable<BitmapDrawable> callable = createLoadingImageTask(path);
        ThreadUtils.invokeInBackground(callable, imageBanner -> {
            if (imageBanner.isPresent()) {
                final PlayableAdsFragment fragment = weakFragment.get();
                if (imageBanner.isPresent() && fragment != null) {
                    fragment.showImageBackground(imageBanner.get());
                }
            }
        });
    }

    /**
     * Dropping both timers lets onResume rebuild them from secondsLeft and
     * sendingShowEventCountdown instead of counting on while hidden.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
    }

    /**
     * Re-enables store clicks, for example after returning from the browser. Timers are rebuilt
     * and started only when onPause has cleared them; example: a pause with 7400 ms left gives
     * secondsLeft 7, so the new close timer runs 7000 ms.
     */
    public void onResume() {
        bannerClickEnabled = true;
        if (closeButtonTimer == null) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        // Once the show event has been sent, its timer is not rebuilt.
        if (sendCampaignShowEventTimer == null && !showEventSent) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * Goes through the close button check, so back is ignored until the countdown ends.
     */
    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * Dismisses the fragment and counts a normal close as a show if the timer has not sent one
     * yet. It reports skipped=false and uncompleted=isFailure with RESULT_OK, then finishes the
     * host activity; nothing happens once the fragment is gone.
     */
    private void close(boolean isFailure) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();

            if (eventSender != null && !isFailure && !showEventSent) {
                eventSender.onShow(fragment.getActivity());
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("games.my.mrgs.advertising.callback.skipped", false);
            bundle.putBoolean("games.my.mrgs.advertising.callback.uncompleted", isFailure);
            if (resultReceiver != null) resultReceiver.send(Activity.RESULT_OK, bundle);
            fragment.getActivity().finish();
        }
    }

    private void hideProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideProgressBar();
        }
    }

    private void showProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showProgressBar();
        }
    }

    private void hideBackground() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideImageBackground();
        }
    }

    /**
     * shouldOverrideUrlLoading and onPageStarted defer to the default behaviour, so navigation
     * stays inside the WebView.
     */
    private class PlayableAdsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Replaces the spinner and background with the page and shows the close button, then
         * starts both timers. A timer is null only if onPause cleared it, and onResume then
         * rebuilds and starts it.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressBar();
            hideBackground();
            showCloseButton();
            if (closeButtonTimer != null) {
                closeButtonTimer.start();
            }
            if (sendCampaignShowEventTimer != null) {
                sendCampaignShowEventTimer.start();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            close(true);
        }
    }

    /**
     * Turns the remaining time into a whole-second label and a 0-100 fill. Example with
     * skipSeconds 10 and 7400 ms left: seconds is 7, 7400/10000 gives 74, progress is 26 and the
     * label reads 8. Because the ratio uses the full skipSeconds, a timer rebuilt after a pause
     * continues the fill rather than restarting it.
     */
    private void setCloseButtonCountdown(long millisUntilFinished) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        secondsLeft = (int) seconds;

        int secondMillis = (int) ((float) millisUntilFinished / TimeUnit.SECONDS.toMillis(skipSeconds) * 100);
        int progress = 100 - secondMillis;
        // Set again on every tick, so closing stays locked until onFinish.
        closeButtonEnabled = false;
        String countdownCloseText = String.valueOf(seconds + 1);
        setCloseButtonText(countdownCloseText);
        setCloseButtonProgress(progress);
    }

    private void setCloseButtonText(String text) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    /**
     * Runs when the countdown finishes: it unlocks closing before giving the button its final
     * look.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void hideCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideCloseButton();
        }
    }

    /**
     * Ignored while bannerClickEnabled is false. The click event is sent before the intent starts,
     * so it is recorded even when no app handles the link; in that case the flag stays set and
     * another tap can retry.
     */
    private void openStoreLink(@NonNull final String url) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null && bannerClickEnabled) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                if (eventSender != null) {
                    eventSender.onClick(fragment.getActivity());
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // With the component and selector cleared, the intent resolves only through intent
                // filters that accept the browsable category.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivityFromFragment(fragment, intent);
                bannerClickEnabled = false;
            } catch (ActivityNotFoundException ex) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    // Logs the call and starts the activity, skipping a null intent.
    public static void startActivityFromFragment(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    /**
     * Copies page console output into the log and still returns the default result.
     */
    private static class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("PlayableAdsController WebView Console: " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Page scripts call these methods on the WebView's JavaScript thread, not the main thread.
     * openStoreUrl and onCTAClick always open the campaign link; open uses the URL the page passes
     * and ignores a null or empty one.
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void onCTAClick() {
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void open(String url) {
            MRGSLog.d("JavaScriptInterface open with url" + url);
            if (MRGSStringUtils.isNotEmpty(url)) {
                openStoreLink(url);
            }
        }
    }
}
