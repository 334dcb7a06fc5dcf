/*
 * Runs a static image ad in a dialog fragment. showAds attaches StaticAdsFragment with the
 * campaign, payload and result receiver as its arguments, under the same keys the constructor
 * reads. onViewCreated decodes the cached image off the main thread; once it arrives, the image is
 * sized and shown with the close button and the show event is sent right away. Image taps open the
 * campaign link only after the campaign's click delay and at most once per resume, and closing
 * dismisses the dialog and reports through the result receiver.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.os.BundleCompat;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.StaticAdsFragment;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StaticAdsController {

    /**
     * Holds the decoded image once it has loaded; it stays empty until then, or if decoding fails.
     */
    private Optional<BitmapDrawable> imageBanner = Optional.empty();

    /**
     * False until the first onResume, and cleared by each image tap that gets through.
     */
    private boolean bannerClickEnabled;
    /**
     * Wall-clock time before which image taps are ignored, fixed at construction: a click delay of
     * 3 seconds set at 1000 ms gives 4000 ms.
     */
    private long disableClicksUntil;
    private String url;

    private final ResultReceiver resultReceiver;
    private @Nullable CommonEventSender eventSender;

    private WeakReference<StaticAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;

    /**
     * The weak reference is set first so close(true) can reach the fragment when the receiver, the
     * campaign text or the parsed campaign is missing.
     */
    public StaticAdsController(StaticAdsFragment fragment, Bundle intent) {
        this.weakFragment = new WeakReference<>(fragment);
        this.resultReceiver = BundleCompat.getParcelable(intent, "result_receiver", ResultReceiver.class);
        if (this.resultReceiver == null) {
            MRGSLog.d("StaticAdsController can not extract result receiver from intent");
            close(true);
            return;
        }

        String campaignJson = intent.getString("campaign");
        if (campaignJson == null) {
            MRGSLog.d("StaticAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        String payload = intent.getString("payload");

        this.campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        if (this.campaign != null) {
            this.eventSender = new CommonEventSender(this.campaign, payload);

            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(this.campaign.getClickInSeconds());
            url = this.campaign.getLink();
        } else {
            MRGSLog.d("StaticAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * Does nothing for a null or destroyed activity; otherwise it shows the dialog in the
     * activity's fragment manager, tagged with this class's simple name.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload, @NonNull ResultReceiver resultReceiver) {
        if (activity != null && !activity.isDestroyed()) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            StaticAdsFragment adsFragment = new StaticAdsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("campaign", campaign.toMRGSMap().asJsonString());
            bundle.putString("payload", payload);
            bundle.putParcelable("result_receiver", resultReceiver);
            adsFragment.setArguments(bundle);
            adsFragment.show(fragmentManager, StaticAdsController.class.getSimpleName());
        }
    }

    public void onViewCreated() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            loadData();
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Closing is always allowed here; there is no countdown gate.
     */
    public void onCloseButtonClick() {
        close(false);
    }

    /**
     * Both the click delay and the per-resume flag must allow the tap; the flag is cleared even if
     * no app can open the link.
     */
    public void onImageClick() {
        long now = System.currentTimeMillis();
        if (now >= disableClicksUntil && bannerClickEnabled) {
            openStoreLink();
            bannerClickEnabled = false;
        }
    }

    public void onResume() {
        bannerClickEnabled = true;
    }

    private void loadData() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File path = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            String filePath = MRGSAdvertisingUtils.getImageLocalFilePath(path, campaign);
            if (filePath != null) {
                loadImageBannerFromPath(filePath);
            }
            MRGSLog.d(String.format("StaticAdsController show campaign id: %s image path: %s", campaign.getId(), filePath));
        }
    }

    /**
     * Runs off the main thread and returns null for an empty image size or a gone or detached
     * fragment; otherwise it decodes a bitmap scaled against the screen size.
     */
    private Callable<BitmapDrawable> createLoadingImageTask(final String path) {
        return () -> {
            final StaticAdsFragment fragment = weakFragment.get();
            Rect rect = MRGSImageUtils.getBitmapSize(path);
            if (rect.isEmpty() || fragment == null || fragment.isDetached()) return null;

            int screenWidth = MRGSDevice.getInstance().getScreenWidth();
            int screenHeight = MRGSDevice.getInstance().getScreenHeight();
            Bitmap scaledBitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, rect.width(), rect.height(), screenWidth, screenHeight);
            if (scaledBitmap != null) {
                Thread.sleep(100);
                return new BitmapDrawable(fragment.getActivity().getResources(), scaledBitmap);
            } else {
                return null;
            }
        };
    }

    /**
     * On success the drawable is stored, the image view is sized to the bitmap's pixel width and
     * height, the image and close button appear, and the show event is sent at once. An empty
     * result records a content-loading metric but leaves the dialog open with no image.
     */
    private void loadImageBannerFromPath(final String path) {
        Callable<BitmapDrawable> callable = createLoadingImageTask(path);
        ThreadUtils.invokeInBackground(callable, imageBanner -> {
            if (imageBanner.isPresent()) {
                this.imageBanner = imageBanner;
                final StaticAdsFragment fragment = weakFragment.get();
                if (this.imageBanner.isPresent() && fragment != null) {
                    fragment.positionImageView(this.imageBanner.get().getBitmap().getWidth(), this.imageBanner.get().getBitmap().getHeight());
                    fragment.showImageAdDrawable(this.imageBanner.get());
                    fragment.showCloseButton();
                    if (eventSender != null) {
                        eventSender.onShow(fragment.getActivity());
                    }
                }
            } else {
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        });
    }

    /**
     * Dismisses the dialog and sends RESULT_OK with skipped=false and uncompleted=isFailure. No
     * show event is sent here, the host activity stays open, and nothing happens once the fragment
     * is gone.
     */
    private void close(boolean isFailure) {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();

            Bundle bundle = new Bundle();
            bundle.putBoolean("games.my.mrgs.advertising.callback.skipped", false);
            bundle.putBoolean("games.my.mrgs.advertising.callback.uncompleted", isFailure);
            if (resultReceiver != null) resultReceiver.send(Activity.RESULT_OK, bundle);
        }
    }

    /**
     * Sends the click event before starting a plain view intent for the campaign link, so the
     * click is recorded even when no app can open it.
     */
    private void openStoreLink() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                if (eventSender != null) {
                    eventSender.onClick(fragment.getActivity());
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivityFromFragment(fragment, intent);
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
}
