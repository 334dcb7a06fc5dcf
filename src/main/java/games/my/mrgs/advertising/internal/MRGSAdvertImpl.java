/*
 * Asks the server for one campaign, caches its files, then shows it and reports back. loadContent
 * queues a check request tagged with this advert's index. The reply comes in through
 * processContentCheck, which stores the campaign and has the loader cache its files on the UI
 * thread. The loader answers through the delegate callbacks, which reach the listener. showContent
 * clears the stored campaign, picks a controller by campaign type and hands it a ResultReceiver.
 * The controller's result reaches onShowFinished on the main thread, which records a metric and
 * tells the listener.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * One advert: its index is the advertisingid that the module uses to route the server's answer
 * back here; the loader caches the campaign's files and a controller for the campaign's type
 * shows it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSAdvertImpl implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {

    /**
     * These keys must equal the literal keys VideoAdsController.close writes into its result
     * bundle; with a mismatch, getBoolean returns the defaults and every show looks unskipped and
     * completed.
     */
    private static final String KEY_SKIPPED = "games.my.mrgs.advertising.callback.skipped";
    private static final String KEY_UNCOMPLETED = "games.my.mrgs.advertising.callback.uncompleted";

    /**
     * The application context, taken in the constructor, so a long-lived advert holds no Activity.
     */
    private final Context context;
    /**
     * Whether playable (HTML5) campaigns may be asked for.
     */
    private final boolean crossPromo;
    /**
     * Sent as the request's advertising id.
     */
    private final int index;
    /**
     * The loader reports back to this object through onContentLoaded and onContentLoadingFailed.
     */
    private final MRGSAdvertisingLoader loader = new MRGSAdvertisingLoader(this);

    /**
     * Written by processContentCheck and read by canShowContent and showContent, possibly on
     * different threads, hence volatile; it holds a campaign only between a valid response and the
     * next show.
     */
    private volatile MRGSAdvertisingCampaign campaign;
    /**
     * Every reader copies it to a local first, so the null check and the call use the same
     * listener even if setListener runs in between.
     */
    private volatile MRGSAdvertListener listener;

    MRGSAdvertImpl(@NonNull Context context, boolean crossPromo, int index) {
        this.context = context.getApplicationContext();
        this.crossPromo = crossPromo;
        this.index = index;
    }

    @Override
    public void setListener(@Nullable MRGSAdvertListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadContent(boolean onlyVideo) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).loadContent();

        // Orientation is read from the foreground activity when there is one, otherwise from the
        // application context.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        boolean isPortrait = DeviceUtils.isPortraitOrientation(activity != null ? activity : context);
        // The watch history is a snapshot taken now, before the asynchronous user-agent lookup, so
        // the request carries the history as of this call.
        WatchHistory history = WatchHistory.from(AdvertHistoryManager.getInstance().getShowedAdverts());
        // The request can only be built once the user agent is known, so it is assembled in the
        // callback from values captured above.
        DeviceUtils.getUserAgentAsync(context, userAgent -> MRGSTransferManager.addToSendingBuffer(
                new AdvertisingCheckRequest.Builder()
                        .checkOnlyVideo(onlyVideo)
                        .enablePlayableAds(crossPromo)
                        .addAdvertisingId(index)
                        .setUserAgent(userAgent)
                        .setWatchHistory(history)
                        .setPortraitOrientation(isPortrait)
                        .build()));
    }

    /**
     * The "response" of a campaign check: one campaign, whose files are loaded next.
     */
    void processContentCheck(@NonNull MRGSMap response) {
        // A missing campaign or one with an empty id counts as a loading error, and the stored
        // campaign is left as it was.
        final MRGSAdvertisingCampaign received = MRGSAdvertisingCampaign.fromMRGSMap(response);
        if (received == null || MRGSStringUtils.isEmpty(received.getId())) {
            MRGSLog.d("MRGSAdvertising: no campaign in the response");
            onLoadingError();
            return;
        }
        MRGSLog.d("MRGSAdvertising: campaign " + received.getId() + " of type " + received.getType());
        // Stored before its files load, so canShowContent stays false until the loader also
        // reports the content available.
        campaign = received;
        // The loader keeps its tasks unsynchronised, so it is only used on the UI thread.
        MRGSThreadUtil.invokeInUiThread(() -> loader.loadContent(received, MRGSAdvertisingUtils.getCacheDir(context)));
    }

    void onLoadingError() {
        // Posted to the UI thread so the listener always hears of errors there, whichever thread
        // reported them.
        MRGSThreadUtil.invokeInUiThread(() -> {
            MRGSAdvertListener l = listener;
            if (l != null) l.onAdvertisingLoadingError(this);
        });
    }

    @Override
    public void onContentLoaded() {
        MRGSAdvertListener l = listener;
        if (l != null) l.onAdvertisingLoaded(this);
    }

    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus status) {
        MRGSLog.d("MRGSAdvertising: loading failed, status: " + status);
        onLoadingError();
    }

    @Override
    public boolean canShowContent() {
        // True only with a stored campaign, the loader's content available and the campaign's
        // files present in the cache directory. All three are checked, because cached files alone
        // do not make a campaign current.
        MRGSAdvertisingCampaign current = campaign;
        return current != null && loader.isContentAvailable()
                && loader.exists(MRGSAdvertisingUtils.getCacheDir(context), current);
    }

    @Override
    public void showContent(@Nullable String payload) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).showContent();

        final MRGSAdvertisingCampaign current = campaign;
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        // Failure path: onShowFinished with no campaign records no metric, and the listener gets
        // skipped false and uncompleted true.
        if (activity == null || current == null || !canShowContent()) {
            MRGSLog.d("MRGSAdvertising: nothing to show or no activity");
            MRGSThreadUtil.invokeInUiThread(() -> onShowFinished(null, false, true));
            return;
        }
        // A campaign is shown once; the next show needs a new load (its files stay cached).
        campaign = null;

        // A main-looper handler makes onReceiveResult, and so onShowFinished, run on the UI
        // thread.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A missing bundle counts as uncompleted and not skipped. A bundle with skipped
                // true and uncompleted false gives an appWasClosed metric and the listener call
                // (this, true, false).
                onShowFinished(current,
                        resultData != null && resultData.getBoolean(KEY_SKIPPED, false),
                        resultData == null || resultData.getBoolean(KEY_UNCOMPLETED, false));
            }
        };
        // Video and playable campaigns have their own controllers; every other type goes to the
        // static one.
        switch (current.getType()) {
            case VIDEO:
                VideoAdsController.showAds(activity, current, payload, receiver);
                break;
            case PLAYABLE:
                PlayableAdsController.showAds(activity, current, payload, receiver);
                break;
            default:
                StaticAdsController.showAds(activity, current, payload, receiver);
                break;
        }
    }

    /**
     * An uncompleted show is recorded with appCrashed, any other with appWasClosed. A null
     * campaign, from the failure path, records nothing but still notifies the listener.
     */
    private void onShowFinished(@Nullable MRGSAdvertisingCampaign shown, boolean skipped, boolean uncompleted) {
        if (shown != null) {
            if (uncompleted) {
                AdvertisingMetrics.appCrashed(shown.getId());
            } else {
                AdvertisingMetrics.appWasClosed(shown.getId());
            }
        }
        MRGSAdvertListener l = listener;
        if (l != null) l.onAdvertisingFinished(this, skipped, uncompleted);
    }
}
